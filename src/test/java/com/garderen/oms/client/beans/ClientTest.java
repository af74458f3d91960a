/*
 * Exercises the Client bean against the shared server on its loopback port, with the sample rows
 * loaded and a page for visitor u1 installed before each test. Contexts are created, edited,
 * committed and fetched back through the server, so each test uses its own context and visitor
 * ids. Visitor records combine the database rows for a user with the profile marks that an
 * uncached Visitor posts to the same server. The segment-search SQL that the client builds is run
 * against the "visitor" pool to check which user ids it selects.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.oms.client.impl.OMClientImpl;
import com.garderen.standin.OMSServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 11: the Client bean against the stand-in OMS, called from a page. */
class ClientTest
{
    OMSServer oms;
    Client client;

    @BeforeEach
    void setUp() throws Exception
    {
        oms = Host.oms();
        Host.sampleData();
        Host.page("x-vgn-visitor-id", "u1");
        client = new Client();
    }

    @Test
    void createsContextsInEveryFormAndFetchesThem() throws Exception
    {
        IVisitorContext a = client.createVisitorContext("u1", "default");
        // The one-argument form takes the visitor from the page header, u1.
        assertEquals("u1", client.createVisitorContext("shop").getVisitorId());
        // A context id chosen by the caller is kept as given.
        assertEquals("cid-3", client.createVisitorContextWithId("default", "cid-3").getContextId());
        IVisitorContext d = client.createVisitorContextWithId("u4", "shop", "cid-4");
        assertEquals("u4", d.getVisitorId());

        IVisitorContext fetched = client.getVisitorContext(a.getContextId(), "default");
        assertEquals("u1", fetched.getVisitorId());
        assertEquals("default", fetched.getNameSpace());
        assertEquals("u4", client.getVisitorContext("cid-4", "shop").getVisitorId());
        // A lookup needs both a known id and its own namespace: cid-4 exists, but under shop, not
        // default.
        assertThrows(OMSException.class, () -> client.getVisitorContext("no-such-id", "default"));
        assertThrows(OMSException.class, () -> client.getVisitorContext("cid-4", "default"));
        // A namespace outside the configured list fails with OMSException, while a null namespace
        // fails earlier with InvalidArgException.
        assertThrows(OMSException.class, () -> client.createVisitorContext("u1", "unknown"));
        assertThrows(InvalidArgException.class, () -> client.createVisitorContext("u1", null));
        assertThrows(InvalidArgException.class, () -> client.createVisitorContextWithId(null, "default", "c"));
    }

    @Test
    void editsCommitsAndTerminatesAContext() throws Exception
    {
        IVisitorContext context = client.createVisitorContext("u1", "default");
        Hashtable<String, String> address = new Hashtable<String, String>();
        address.put("city", "Lyon");
        // Field names are matched regardless of case: "Color" is set here and read back as
        // "COLOR".
        context.setField("Color", "red");
        // String arrays and Hashtables survive the round trip through the server, as the checks
        // after the fetch show.
        context.setField("sizes", new String[] {"S", "M"});
        context.setField("address", address);
        context.setTimeout(45);
        context.setVisitorId("u9");
        // None of these changes are visible to getVisitorContext until commit.
        context.commit();

        IVisitorContext fetched = client.getVisitorContext(context.getContextId(), "default");
        assertEquals("red", fetched.getField("COLOR"));
        assertArrayEquals(new String[] {"S", "M"}, (String[]) fetched.getField("sizes"));
        assertEquals(address, fetched.getField("address"));
        assertEquals(45, fetched.getTimeout());
        assertEquals("u9", fetched.getVisitorId());
        // The last access time is never before the creation time.
        assertFalse(fetched.getLastAccessTime().before(fetched.getCreationTime()));
        // A missing field throws rather than returning null.
        assertThrows(InvalidArgException.class, () -> fetched.getField("missing"));

        // Deletion changes the local copy at once, but it reaches the server only with the commit
        // that follows.
        fetched.deleteFields(new String[] {"Color", "sizes"});
        assertEquals(Arrays.asList("address"), Collections.list(fetched.getFields()));
        fetched.commit();
        assertEquals(Arrays.asList("address"),
                     Collections.list(client.getVisitorContext(context.getContextId(), "default").getFields()));

        // terminate takes effect on commit, after which the id can no longer be fetched.
        fetched.terminate();
        fetched.commit();
        assertThrows(OMSException.class, () -> client.getVisitorContext(context.getContextId(), "default"));
    }

    @Test
    void readsAVisitorRecord() throws Exception
    {
        // An uncached page for u3: topic:news is marked twice and topic:art once, which gives the
        // counts 2 and 1 checked below.
        Host.page("x-vgn-visitor-id", "u3");
        new Visitor().profileMark(new String[] {"topic:news", "topic:news", "topic:art"});

        IVisitor visitor = client.getVisitor("u3");
        assertEquals("u3", visitor.getVisitorId());
        // Traits come from u3's vgn_ur row.
        assertEquals("cy@example.org", visitor.getTrait("email"));
        assertTrue(Collections.list(visitor.getTraits()).containsAll(Arrays.asList("userid", "username", "country")));
        List<String> segments = new ArrayList<String>();
        for (Object s : Collections.list(visitor.getSegments()))
            segments.add(((ISegment) s).getId() + "=" + ((ISegment) s).getName());
        // u3 belongs to segments 1 and 2 in vgn_sg_map_a, and they are listed in id order.
        assertEquals(Arrays.asList("1=French", "2=Everyone"), segments);
        assertEquals(Arrays.asList("topic"), Collections.list(visitor.getCategories()));
        // Keywords are listed alphabetically, so art comes before news.
        assertEquals(Arrays.asList("art", "news"), Collections.list(visitor.getKeywords("topic")));
        assertEquals(2, visitor.getProfileMark("topic", "news"));
        // An unknown category or keyword counts as 0, whereas getKeywords returns null and
        // getProfileMarks returns an empty enumeration.
        assertEquals(0, visitor.getProfileMark("none", "news"));
        assertEquals(0, visitor.getProfileMark("topic", "sport"));
        assertNull(visitor.getKeywords("none"));
        assertFalse(visitor.getProfileMarks("none").hasMoreElements());
        // The first mark is topic:art with count 1, which follows the alphabetical order.
        ICount first = (ICount) visitor.getProfileMarks().nextElement();
        assertEquals("topic:art=1", first.getCategory() + ":" + first.getKeyword() + "=" + first.getCount());
    }

    @Test
    void listsAndRefreshesNamespacesAndTraits() throws Exception
    {
        // These are the namespaces named in the shipped settings.
        assertEquals(Arrays.asList("default", "shop"), Collections.list(client.getContextNamespaces()));
        System.setProperty("$MYOMS$/CONTEXT_NAMESPACES", "default,shop,news");
        try
        {
            // The new list is seen only after refreshContextNamespaces, so the finally block
            // clears the property and refreshes again to restore the list for later tests.
            client.refreshContextNamespaces();
            assertEquals(Arrays.asList("default", "shop", "news"), Collections.list(client.getContextNamespaces()));
            assertNotNull(client.createVisitorContext("news"));
        }
        finally
        {
            System.clearProperty("$MYOMS$/CONTEXT_NAMESPACES");
            client.refreshContextNamespaces();
        }

        // After refreshing with {"country"}, u2's country reads null; after refreshing with null
        // it reads DE again.
        client.refreshVisitorTraits(new String[] {"country"});
        assertNull(client.getVisitor("u2").getTrait("country"));
        client.refreshVisitorTraits(null);
        assertEquals("DE", client.getVisitor("u2").getTrait("country"));
        assertTrue(client.status().contains("running"));
    }

    @Test
    void postsAnApplicationEvent() throws Exception
    {
        // The visitor "u 2" is posted as u+2, and every argument is URL-encoded, so ':' becomes
        // %3A; the line ends with the event name and its arguments.
        client.applicationEvent("u 2", "signup", new String[] {"a b", "rule:topic"}, 1000L, 3);
        assertTrue(oms.events().contains("AE\tu+2\t1000\t3\tsignup\ta+b\trule%3Atopic"));
        // A null event name is rejected.
        assertThrows(InvalidArgException.class, () -> client.applicationEvent("u2", null, null, 0, 0));
    }

    @Test
    void buildsSegmentSearchSqlThatSelectsTheVisitors() throws Exception
    {
        String[] traits = {"userid", "email"};
        // With no segment, all three users are selected; segment 1 selects u1 and u3; the name
        // "Everyone" resolves to segment 2, which selects all three.
        assertEquals(Arrays.asList("u1", "u2", "u3"), run(client.searchSegmentSQL(traits)));
        assertEquals(Arrays.asList("u1", "u3"), run(client.searchSegmentSQL(traits, 1L)));
        assertEquals(Arrays.asList("u1", "u2", "u3"), run(client.searchSegmentSQL(traits, "Everyone")));

        assertThrows(InvalidArgException.class, () -> client.searchSegmentSQL(new String[0]));
        // An unknown segment name fails with OMSException, and an empty trait array with
        // InvalidArgException.
        assertThrows(OMSException.class, () -> client.searchSegmentSQL(traits, "No such segment"));
    }

    private static List<String> run(String query) throws Exception
    {
        List<String> ids = new ArrayList<String>();
        Connection c = DBConnectionManager.getInstance().getConnection("visitor");
        // ORDER BY 1 sorts on the first selected column, userid here, so the lists can be compared
        // in order.
        try (ResultSet r = c.createStatement().executeQuery(query + " ORDER BY 1"))
        {
            while (r.next())
                ids.add(r.getString("userid"));
        }
        finally
        {
            // The connection goes back to the pool even if the query fails.
            DBConnectionManager.getInstance().freeConnection("visitor", c);
        }
        return ids;
    }

    @Test
    void readsTheRequestsIds() throws Exception
    {
        Host.page("x-vgn-visitor-id", "u7", "x-vgn-session-id", "a%2Fb+c");
        assertEquals("u7", client.getVisitorId());
        // The session id is URL-decoded: %2F becomes '/' and '+' becomes a space.
        assertEquals("a/b c", client.getContextId());
        Host.page("x-vgn-session-id", "a+b");
        // With no percent escape, the value comes back unchanged, plus sign included.
        assertEquals("a+b", client.getContextId());
        // The new page has no visitor header, so the id is null.
        assertNull(client.getVisitorId());
    }

    @Test
    void decachesOnTheOms() throws Exception
    {
        OMClientImpl impl = new OMClientImpl("localhost", String.valueOf(oms.getPort()), null);
        impl.decacheVisitor("u1");
        impl.decacheVisitorContext("c/1");
        // The server records each decache as kind:id, and the id c/1 arrives intact.
        assertTrue(oms.decached().containsAll(Arrays.asList("visitor:u1", "context:c/1")));
    }

    @Test
    void failsWithoutSettingsOrOmsAddress() throws Exception
    {
        // Removing the OMS host setting gives the OMSNOTCONFIG message.
        Host.withoutSettings(() -> assertEquals(OMSException.OMSNOTCONFIG,
            assertThrows(OMSException.class, () -> new Client().status()).getMessage()), "$MYOMS$/HOST");
        // With cds.config naming a file that does not exist, status fails with
        // IllegalStateException; the finally block clears the property so later tests load the
        // usual settings.
        System.setProperty("cds.config", "no-such-settings.properties");
        try
        {
            assertThrows(IllegalStateException.class, () -> new Client().status());
        }
        finally
        {
            System.clearProperty("cds.config");
        }
    }
}
