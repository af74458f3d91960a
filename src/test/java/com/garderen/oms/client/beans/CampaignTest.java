/*
 * Checks the Campaign bean in three ways: location calls write fillLocation blocks into the
 * response, increment calls post tab-separated event lines to the OMS, and event calls post
 * trigger maps to the MCS. setUp starts the shared server and loads the sample rows, and most
 * tests then install stylePage, whose campaign headers supply the values that the short forms use.
 * Because the server and its recorded events persist across tests, the tests look for their own
 * lines with contains rather than comparing whole lists.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import com.garderen.standin.OMSServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs 22 to 26: the Campaign bean writes locations and posts events to the OMS and MCS. */
class CampaignTest
{
    /**
     * This is the same server instance for every test, since Host.oms starts it only once.
     */
    OMSServer oms;

    @BeforeEach
    void setUp() throws Exception
    {
        oms = Host.oms();
        Host.sampleData();
    }

    /** A style template's page for visitor "cv 1": rule 11, trigger 12, channel 3, request time 5000. */
    static MockHttpServletResponse stylePage()
    {
        // The space in "cv 1" is URL-encoded, so posted events show the visitor as cv+1.
        return Host.page("x-vgn-visitor-id", "cv 1", "x-vgn-cpgn-rule", "11", "x-vgn-cpgn-trigger", "12",
                         "x-vgn-cpgn-channel", "3", "x-vgn-request-timestamp", "5000",
                         "x-vgn-base-path", "/site/article.jsp");
    }

    @Test
    void writesLocationBlocks() throws Exception
    {
        MockHttpServletResponse page = stylePage();
        Campaign campaign = new Campaign();
        // The name goes raw into name= and encoded into encname=top+banner. tmploid=0x1F is the
        // value on the vgn_template_meta row whose path matches the base-path header.
        campaign.location("top banner", "/default.html");
        // With no fallback given, the block still carries an empty fallback=.
        campaign.location("side");
        assertEquals("<!--#include virtual=\"/ServerSideFunction/fillLocation?name=top banner&fallback=/default.html"
                   + "&tmploid=0x1F&encname=top+banner\"-->"
                   + "<!--#include virtual=\"/ServerSideFunction/fillLocation?name=side&fallback=&tmploid=0x1F"
                   + "&encname=side\"-->", page.getContentAsString());
        assertThrows(OMSException.class, () -> campaign.location(null));
    }

    @Test
    void countsImpressionsAndResponses() throws Exception
    {
        stylePage();
        Campaign campaign = new Campaign();
        // The full form posts CE, the visitor, timestamp 1000, channel 2, and then 7 and 8 in
        // argument order.
        campaign.incrementImpression("cv2", 7L, 8L, 1000L, 2);
        // The short form takes everything from the headers: cv+1, 5000, channel 3, then trigger 12
        // and rule 11, in the same positions as 7 and 8 in the full form.
        campaign.incrementImpression();
        // A timestamp of -1 is replaced by the request time, so the CR line carries 5000.
        campaign.incrementResponse("cv2", 7L, 8L, -1L, 2);
        campaign.incrementResponse();
        List<String> events = oms.events();
        assertTrue(events.contains("CE\tcv2\t1000\t2\t7\t8"));
        assertTrue(events.contains("CE\tcv+1\t5000\t3\t12\t11"));
        assertTrue(events.contains("CR\tcv2\t5000\t2\t7\t8"));
        assertTrue(events.contains("CR\tcv+1\t5000\t3\t12\t11"));
    }

    @Test
    void countsMetricsByNameAndCustomValues() throws Exception
    {
        stylePage();
        Campaign campaign = new Campaign();
        // The metric name is looked up in vgn_metrics, so the CF line carries its id 5 rather than
        // "signup".
        campaign.incrementMetric("cv2", "signup", 1000L, 2);
        campaign.incrementMetric("signup");
        // Each custom value becomes its own tab-separated field, with "y z" encoded as y+z.
        campaign.incrementCustom("cv2", new String[] {"x", "y z"}, 1000L, 2);
        campaign.incrementCustom(new String[] {"w"});
        List<String> events = oms.events();
        assertTrue(events.contains("CF\tcv2\t1000\t2\t5"));
        assertTrue(events.contains("CF\tcv+1\t5000\t3\t5"));
        assertTrue(events.contains("CS\tcv2\t1000\t2\tx\ty+z"));
        assertTrue(events.contains("CS\tcv+1\t5000\t3\tw"));

        // Counting before the failing calls proves that they post nothing.
        int before = oms.events().size();
        assertThrows(OMSException.class, () -> campaign.incrementMetric("cv2", "no such metric", 1000L, 2));
        assertThrows(OMSException.class, () -> campaign.incrementCustom("cv2", new String[0], 1000L, 2));
        assertEquals(before, oms.events().size());
    }

    @Test
    void needsAStyleTemplatesContextForTheShortForms() throws Exception
    {
        // A page with only a visitor id has no campaign headers, so the short forms fail with this
        // message.
        Host.page("x-vgn-visitor-id", "cv3");
        assertEquals("only valid from a style template",
                     assertThrows(OMSException.class, () -> new Campaign().incrementImpression()).getMessage());
        // Campaign headers without a visitor id are not enough either.
        Host.page("x-vgn-cpgn-rule", "1", "x-vgn-cpgn-trigger", "2", "x-vgn-cpgn-channel", "3");
        assertThrows(OMSException.class, () -> new Campaign().incrementResponse());
    }

    @Test
    void sendsNamedEventsToTheMcs() throws Exception
    {
        stylePage();
        Campaign campaign = new Campaign();
        // The full form posts the trigger, the visitor id and mode production.
        campaign.event("cv2", "joined");
        // The short form posts no visitorid entry, even though the page names visitor cv 1.
        campaign.event("left");
        List<Map<String, String>> triggers = oms.triggers();
        assertTrue(triggers.contains(Map.of("trigger", "joined", "visitorid", "cv2", "mode", "production")));
        assertTrue(triggers.contains(Map.of("trigger", "left", "mode", "production")));

        // Without the MCS host setting, the two-argument form reports that the MCS is not
        // configured.
        Host.withoutSettings(() -> assertEquals("MCS not configured",
            assertThrows(OMSException.class, () -> new Campaign().event("cv2", "joined")).getMessage()), "$MYMCS$/MCS_HOST");
        // Without the OMS host setting, the one-argument form fails with the OMS configuration
        // message instead.
        Host.withoutSettings(() -> assertEquals("could not find OMS host/port in config",
            assertThrows(OMSException.class, () -> new Campaign().event("joined")).getMessage()), "$MYOMS$/HOST");
    }
}
