/*
 * Checks that StyleContext reads the campaign values from the current request's headers each time
 * a getter is called, and checks the Utilities helpers that encode URLs and build query strings
 * and server-side include blocks.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import com.garderen.oms.client.impl.Utilities;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Jobs 27 and 28: the style template's context and the page helpers. */
class StyleContextTest
{
    @Test
    void readsTheStyleTemplatesContext() throws Exception
    {
        // Content entries are separated by ';' and URL-decoded one by one; the trailing ';' adds
        // no empty entry.
        Host.page("x-vgn-cpgn-rule", "11", "x-vgn-cpgn-trigger", "12", "x-vgn-cpgn-campaign", "13",
                  "x-vgn-cpgn-segment", "14", "x-vgn-cpgn-channel", "15", "x-vgn-cpgn-contentvector", "a%20b;c%2Fd;");
        StyleContext style = new StyleContext();
        assertEquals(11L, style.getRule());
        assertEquals(12L, style.getTrigger());
        assertEquals(13, style.getCampaign());
        assertEquals(14, style.getSegment());
        assertEquals(15, style.getChannel());
        assertEquals(Arrays.asList("a b", "c/d"), Collections.list(style.getContent()));
    }

    @Test
    void failsOutsideAStyleTemplateOrOnBadContent() throws Exception
    {
        // Only a content header, with a bad escape %zz in its second entry.
        Host.page("x-vgn-cpgn-contentvector", "ok;%zz");
        StyleContext style = new StyleContext();
        // Without the campaign headers, the getters throw OMSException.
        assertThrows(OMSException.class, style::getRule);
        assertThrows(OMSException.class, style::getChannel);
        // Content decoding fails on %zz here, even though urlDecode itself leaves %zz as it is.
        assertThrows(OMSException.class, style::getContent);
        Host.page();
        // The same StyleContext object now reads the new empty page, so its values come from the
        // page current at call time.
        assertFalse(style.getContent().hasMoreElements());
    }

    @Test
    void encodesAndDecodesUrls()
    {
        // A space becomes '+', while '/' and '=' are percent-escaped.
        assertEquals("a+b%2Fc%3D", Utilities.urlEncode("a b/c="));
        assertEquals("a b/c=", Utilities.urlDecode("a+b%2Fc%3D"));
        // Malformed escapes are left unchanged.
        assertEquals("100%", Utilities.urlDecode("100%"));
        assertEquals("%zz", Utilities.urlDecode("%zz"));
        // Non-ASCII characters pass through unescaped, while '/' is still escaped.
        assertEquals("a\u2013b%2F", Utilities.urlEncode("a\u2013b/"));
    }

    @Test
    void buildsQueryStringsAndBlocks()
    {
        assertEquals("page?a=1", Utilities.addSimpleQueryString("page", "a", "1"));
        // The new pair goes before the fragment and is joined with '&', because a query already
        // exists.
        assertEquals("page?a=1&b=2#top", Utilities.addSimpleQueryString("page?a=1#top", "b", "2"));
        // A null base gives just the query.
        assertEquals("?a=1", Utilities.addSimpleQueryString(null, "a", "1"));
        // Inside an include block, the parameter goes before #top within the quoted path.
        assertEquals("<!--#include virtual=\"/ServerSideFunction/f?a=1#top\"-->",
                     Utilities.addSimpleQueryString(Utilities.serverSideInclude(null, "f#top"), "a", "1"));
        assertEquals("<!--#include virtual=\"/ServerSideFunction/personalize?spec=x\"-->",
                     Utilities.serverSideInclude(null, "personalize?spec=x"));
        assertEquals("{visitorinfo:email}", Utilities.pznFunction(null, "visitorinfo", "email"));
    }
}
