/*
 * Checks that on a page whose request carries x-vgn-cached=1, each Visitor call writes a
 * server-side include block into the response, or returns it, instead of reaching the OMS. setUp
 * loads the shared sample rows, installs a cached page for visitor u1 on /site/article.jsp, and
 * then builds a fresh Visitor. Each test compares the whole response text, so blocks must appear
 * back to back in the order of the calls.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs 15, 16, 18, 20 and 21 on a cached page: the Visitor bean writes SSI blocks, the OMS is not asked. */
class CachedPageTest
{
    /**
     * Every expected block starts with this prefix and ends with "\"-->", with no separator
     * between blocks.
     */
    static final String SSF = "<!--#include virtual=\"/ServerSideFunction/";

    MockHttpServletResponse page;
    Visitor visitor;

    @BeforeEach
    void setUp() throws Exception
    {
        // The rows are inserted only once per JVM and shared with the other test classes, so no
        // test may change them.
        Host.sampleData();
        // The content field names record r1, which the record-based marks fall back on (see
        // profileMarkRecord(null) writing topic:sport).
        page = Host.page("x-vgn-cached", "1", "x-vgn-visitor-id", "u1", "x-vgn-base-path", "/site/article.jsp",
                         "x-vgn-content-field", "r1");
        visitor = new Visitor();
    }

    private String written() throws Exception
    {
        // Everything written to the setUp response so far.
        return page.getContentAsString();
    }

    @Test
    void profileMarksWriteUpdateBlocks() throws Exception
    {
        // On a cached page the call returns an empty string; the block goes into the response
        // instead.
        assertEquals("", visitor.profileMark("topic", "news"));
        // Content id c1 becomes CONTENTID=c1 and count 3 becomes CH=3; the timestamp 1000 does not
        // appear in the block.
        visitor.profileMark("topic", "news", "c1", 1000L, 3);
        // Several keywords under one category are joined as topic:a,topic:b.
        visitor.profileMark("topic", new String[] {"a", "b"}, "c2");
        // Ready-made category:keyword pairs are joined with commas; there is no content id, so
        // only CH=2 follows.
        visitor.profileMark(new String[] {"genre:jazz", "topic:film"}, 1000L, 2);
        assertEquals(SSF + "update_ucs?CCV=topic:news\"-->"
                   + SSF + "update_ucs?CCV=topic:news&CONTENTID=c1&CH=3\"-->"
                   + SSF + "update_ucs?CCV=topic:a,topic:b&CONTENTID=c2\"-->"
                   + SSF + "update_ucs?CCV=genre:jazz,topic:film&CH=2\"-->", written());
    }

    @Test
    void profileMarksFromTheDatabaseWriteUpdateBlocks() throws Exception
    {
        // The template's own keywords: template id 31 links to keyword 501, which is topic:news.
        visitor.profileMark();
        // Record r1 has id 100, which links to keyword 502, topic:sport.
        visitor.profileMarkRecord(null);
        visitor.profileMarkProject("r1", "c9");
        // The combined form expects the record's mark first, then the template's, then the
        // project's.
        visitor.profileMark(1L, 7, "r1", null);
        assertEquals(SSF + "update_ucs?CCV=topic:news\"-->"
                   + SSF + "update_ucs?CCV=topic:sport\"-->"
                   + SSF + "update_ucs?CCV=section:europe&CONTENTID=c9\"-->"
                   + SSF + "update_ucs?CCV=topic:sport,topic:news,section:europe\"-->", written());
    }

    @Test
    void profileMarkChecksItsArguments() throws Exception
    {
        assertThrows(InvalidArgException.class, () -> visitor.profileMark("topic", new String[0]));
        assertThrows(InvalidArgException.class, () -> visitor.profileMarkSet(null, "news", 1L));
        Host.page("x-vgn-cached", "1", "x-vgn-base-path", "/site/unknown.jsp");
        assertThrows(InvalidStateException.class, () -> new Visitor().profileMark(new String[] {"a:b"}));
        // The setUp response stays empty because the two rejected calls wrote nothing into it.
        assertEquals("", written());
    }

    @Test
    void resetsAndSetsWriteBlocks() throws Exception
    {
        // With no argument the block has no query; with a category it carries CCV=topic; with a
        // keyword it carries CCV=topic:news, and the timestamp is dropped.
        visitor.profileMarkReset();
        visitor.profileMarkReset("topic");
        visitor.profileMarkReset("topic", "news", 1000L);
        // The set form adds the count as COUNT=4.
        visitor.profileMarkSet("topic", "news", 4L);
        assertEquals(SSF + "reset_ucs\"-->" + SSF + "reset_ucs?CCV=topic\"-->" + SSF + "reset_ucs?CCV=topic:news\"-->"
                   + SSF + "set_ucs?CCV=topic:news&COUNT=4\"-->", written());
    }

    @Test
    void personalizesWithABlock() throws Exception
    {
        // The response's character encoding appears in the block as enc=UTF-8.
        page.setCharacterEncoding("UTF-8");
        String block = SSF + "personalize?spec={visitorinfo:email}&enc=UTF-8\"-->";
        assertEquals(block, visitor.personalize("visitorinfo", "email"));
        assertEquals(block, visitor.getVisitorInfo("email"));
        // personalize and getVisitorInfo return their block without writing it.
        assertEquals("", written());
        assertThrows(InvalidArgException.class, () -> visitor.personalize(null, "email"));
    }

    @Test
    void givesTheVisitorIdAndACacheDeleteBlock() throws Exception
    {
        // The visitor id is read from the header even on a cached page.
        assertEquals("u1", visitor.getVisitorId());
        assertEquals(SSF + "cache_delete?arg=visitor\"-->", visitor.deleteCache());
    }

    @Test
    void applicationEventsWriteBlocks() throws Exception
    {
        // Each value is URL-encoded ("a b" becomes a+b) and followed by ';', and the list is
        // closed by ','. The timestamp and count become TS=1000 and CH=2.
        visitor.applicationEvent("click", new String[] {"a b", "c"}, 1000L, 2);
        ArrayList<Object> lists = new ArrayList<Object>();
        lists.add(new String[] {"e"});
        lists.add(new String[] {"f", "g"});
        // Each array in the list becomes its values, each followed by ';', and is then closed by
        // ','. "pick it" becomes pick+it, and this form writes TS=-1.
        visitor.applicationEvent("pick it", lists, 3);
        assertEquals(SSF + "fillLocation?AE=a+b;c;,&ET=click&TS=1000&CH=2\"-->"
                   + SSF + "fillLocation?AE=e;,f;g;,&ET=pick+it&TS=-1&CH=3\"-->", written());
        // Any list entry that is not a string array makes the call fail.
        lists.add(Integer.valueOf(1));
        assertThrows(OMSException.class, () -> visitor.applicationEvent("pick", lists, 3));
    }
}
