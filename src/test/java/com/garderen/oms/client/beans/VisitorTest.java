/*
 * Drives the Visitor bean against the OMSServer that Host.oms() returns. visitor() sets a page's
 * request headers through Host.page and makes a Visitor on that page, and each test calls its
 * marking, reset, mapping, event or personalize methods. The results are read back either as the
 * counts a new page for the same id gets, through marks(), or from the server's events() and
 * decached() lists. setUp calls Host.sampleData() before every test; the traits, segments and
 * record keywords the tests expect are never set in this file. Posted events are compared as whole
 * tab-separated lines: a code, the visitor id, a timestamp, usually the channel, then the campaign
 * and keywords.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import com.garderen.standin.OMSServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 16 to 21 on an uncached page: what the Visitor bean posts reaches the OMS. */
class VisitorTest
{
    /**
     * Read through events() and decached() to check what the Visitor calls sent.
     */
    OMSServer oms;

    @BeforeEach
    void setUp() throws Exception
    {
        oms = Host.oms();
        Host.sampleData();
    }

    /** A page of the article template for the visitor, at request time 5000 on channel 4. */
    static Visitor visitor(String vid, String... headers)
    {
        // The defaults go first into an insertion-ordered map, so a header passed again in headers
        // replaces its default (as x-vgn-base-path /site/bare.jsp does in the failure test)
        // instead of being sent twice.
        Map<String, String> all = new LinkedHashMap<String, String>(Map.of("x-vgn-visitor-id", vid,
            "x-vgn-request-timestamp", "5000", "x-vgn-cpgn-channel", "4", "x-vgn-base-path", "/site/article.jsp"));
        // headers is read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int ii = 0; ii < headers.length; ii += 2)
            all.put(headers[ii], headers[ii + 1]);
        List<String> pairs = new ArrayList<String>();
        // Flattens the map back into the alternating name, value array that Host.page takes.
        all.forEach((name, value) -> pairs.addAll(Arrays.asList(name, value)));
        Host.page(pairs.toArray(new String[0]));
        return new Visitor();
    }

    /** The visitor's counts as the OMS serves them on a new page. */
    static List<String> marks(String vid) throws Exception
    {
        List<String> marks = new ArrayList<String>();
        // Each element's toString gives an entry such as topic:news=3; assertEquals on lists is
        // order-sensitive, so the expected lists fix getProfileMarks's order, sorted by category
        // and then keyword.
        for (Object count : Collections.list(visitor(vid).getProfileMarks()))
            marks.add(count.toString());
        return marks;
    }

    @Test
    void profileMarksInEveryForm() throws Exception
    {
        Visitor v = visitor("pm1");
        // Only the two-string form's return value is checked: it is expected to be empty.
        assertEquals("", v.profileMark("topic", "news"));
        v.profileMark("topic", "news", "c1");
        v.profileMark("topic", "news", "c1", 1000L, 2);
        v.profileMark("topic", new String[] {"art", "film"});
        v.profileMark("topic", new String[] {"art"}, "c2");
        v.profileMark("topic", new String[] {"art"}, "c2", 1000L, 2);
        v.profileMark(new String[] {"genre:jazz", "topic:film"});
        v.profileMark(new String[] {"genre:jazz"}, "c3");
        v.profileMark(new String[] {"genre:jazz"}, 1000L, 2);
        v.profileMark(new String[] {"genre:jazz"}, "c3", 1000L, 2);

        // Worked count: topic:news gets one from each of the three two-string calls (3); topic:art
        // one from each of the three category-and-array calls (3); topic:film one from the first
        // array call and one from the prefixed array (2); genre:jazz one from each of the four
        // prefixed-array calls (4).
        assertEquals(Arrays.asList("genre:jazz=4", "topic:art=3", "topic:film=2", "topic:news=3"), marks("pm1"));
        List<String> events = oms.events();
        // A call without a campaign is expected as PM; with campaign c1 it is PC, and the explicit
        // 1000 and 2 replace the page's timestamp 5000 and channel 4.
        assertTrue(events.contains("PM\tpm1\t5000\t4\ttopic:news"));
        assertTrue(events.contains("PC\tpm1\t1000\t2\tc1\ttopic:news"));
        assertTrue(events.contains("PM\tpm1\t5000\t4\ttopic:art,topic:film"));
        // Given a campaign but no timestamp, the page's 5000 and 4 are used.
        assertTrue(events.contains("PC\tpm1\t5000\t4\tc3\tgenre:jazz"));
    }

    @Test
    void profileMarksFromTheTemplateRecordAndProjectKeywords() throws Exception
    {
        // x-vgn-content-field names the record r1, which the no-argument and campaign-only forms
        // mark from.
        Visitor v = visitor("pm2", "x-vgn-content-field", "r1");
        v.profileMark();
        v.profileMark("c9");
        v.profileMarkRecord("r1");
        v.profileMarkRecord(null, "c9");
        v.profileMarkProject("r1");
        v.profileMarkProject(null, "c9", 1000L, 2);
        // The six calls together leave each of the three keywords at 2.
        assertEquals(Arrays.asList("section:europe=2", "topic:news=2", "topic:sport=2"), marks("pm2"));
        assertTrue(oms.events().contains("PC\tpm2\t5000\t4\tc9\ttopic:sport"));

        v = visitor("pm3");
        // With first argument 0L and record r1, only topic:sport is counted.
        v.profileMark(0L, 7, "r1", null);
        assertEquals(Arrays.asList("topic:sport=1"), marks("pm3"));
        v.profileMark(1L, 7, "r1", "c9", 1000L, 2);
        // With 1L in place of 0L, the event lists three keywords rather than just topic:sport.
        assertTrue(oms.events().contains("PC\tpm3\t1000\t2\tc9\ttopic:sport,topic:news,section:europe"));
        v.profileMark(0L, 6, null, null);
        // Worked count: topic:sport rises from 1 to 2 and topic:news to 2, while section:europe
        // stands at 1, matching three keywords from the second call and one more topic:news from
        // the third.
        assertEquals(Arrays.asList("section:europe=1", "topic:news=2", "topic:sport=2"), marks("pm3"));
    }

    @Test
    void profileMarkFailsWithoutTheTemplatesMetaDataOrRecord() throws Exception
    {
        // No x-vgn-content-field header and a null record is expected to give InvalidArgException,
        // not InvalidStateException.
        assertThrows(InvalidArgException.class, () -> visitor("pm4").profileMarkRecord(null));
        assertThrows(OMSException.class, () -> visitor("pm4").profileMark(0L, 1, null, null));
        // Overrides the default base path, so the page's template is /site/bare.jsp.
        Visitor bare = visitor("pm4", "x-vgn-base-path", "/site/bare.jsp");
        assertThrows(InvalidStateException.class, () -> bare.profileMarkRecord("r1"));
        assertThrows(OMSException.class, () -> bare.profileMark(0L, 1, "r1", null));
        // A page with only an id and an unknown template path; no timestamp or channel is set.
        Host.page("x-vgn-visitor-id", "pm4", "x-vgn-base-path", "/site/unknown.jsp");
        assertThrows(InvalidStateException.class, () -> new Visitor().profileMark());
        // None of the failed calls may have left a count for pm4.
        assertTrue(marks("pm4").isEmpty());
    }

    @Test
    void resetsAndSetsMarks() throws Exception
    {
        Visitor v = visitor("rs1");
        v.profileMark(new String[] {"a:x", "a:y", "b:z", "c:w"});
        v.profileMarkSet("a", "x", 5L);
        v.profileMarkSet("c", "w", 7L, 1000L);
        v.profileMarkReset("a", "y");
        v.profileMarkReset("c", "w", 1000L);
        // Reset removes a keyword's entry instead of listing it as 0: a:y and c:w are gone, and
        // a:x keeps the set value 5.
        assertEquals(Arrays.asList("a:x=5", "b:z=1"), marks("rs1"));
        // Unlike PM and PC, the expected PS line carries no channel field.
        assertTrue(oms.events().contains("PS\trs1\t5000\ta:x\t5"));
        // The category-only reset clears every keyword of b.
        v.profileMarkReset("b");
        assertEquals(Arrays.asList("a:x=5"), marks("rs1"));
        v.profileMarkReset();
        // After the no-argument reset, a new page sees no categories at all.
        assertFalse(visitor("rs1").getCategories().hasMoreElements());
    }

    @Test
    void readsTheVisitorsProfile() throws Exception
    {
        visitor("u1").profileMark("topic", new String[] {"news", "art"});
        Visitor v = visitor("u1");
        // The username and the segments below come from Host.sampleData(), not from this test.
        assertEquals("ann", v.getTrait("username"));
        assertNull(v.getTrait("no such trait"));
        assertTrue(Collections.list(v.getTraits()).contains("email"));
        List<String> names = new ArrayList<String>();
        for (Object segment : Collections.list(v.getSegments()))
            names.add(((ISegment) segment).getName());
        // The segment order is checked, not just membership.
        assertEquals(Arrays.asList("French", "Everyone"), names);
        assertTrue(Collections.list(v.getCategories()).contains("topic"));
        assertTrue(Collections.list(v.getKeywords("topic")).containsAll(Arrays.asList("news", "art")));
        assertTrue(v.getProfileMark("topic", "art") >= 1);
        // One count per keyword of the category.
        assertEquals(Collections.list(v.getKeywords("topic")).size(), Collections.list(v.getProfileMarks("topic")).size());
    }

    @Test
    void personalizesOnANonVgnPathFromTheRecord() throws Exception
    {
        Visitor v = visitor("u2");
        // Worked data for personalize: pz has news 3, film 2 and art 1.
        v.profileMarkSet("pz", "news", 3L);
        v.profileMarkSet("pz", "art", 1L);
        v.profileMarkSet("pz", "film", 2L);
        // A new page for u2 with x-vgn-is-vgn-path set to 0.
        v = visitor("u2", "x-vgn-is-vgn-path", "0");
        // maxmarks picks the highest count (news, 3) and minmarks the lowest (art, 1).
        assertEquals("news", v.personalize("maxmarks", "pz"));
        assertEquals("art", v.personalize("minmarks", "pz"));
        // pz,2 asks for the top two by count, joined with '-'; the lower-case function name below
        // is expected to work too.
        assertEquals("news-film", v.personalize("topNvisits", "pz,2"));
        // Asking for 9 with only three keywords gives all three, highest first.
        assertEquals("news-film-art", v.personalize("topnvisits", "pz,9"));
        // An unknown category gives an empty string rather than an exception.
        assertEquals("", v.personalize("maxmarks", "none"));
        assertEquals("bob@example.org", v.personalize("visitorinfo", "email"));
        assertEquals("", v.personalize("connectioninfo", "x"));
        // A second variable is needed because v is reassigned above and so cannot be used inside
        // the lambda.
        Visitor page = v;
        assertThrows(OMSException.class, () -> page.personalize("nosuchfunction", "x"));
    }

    @Test
    void mapsToAnotherVisitor() throws Exception
    {
        visitor("mv1").profileMark("a", "x");
        visitor("mv2").profileMark("a", "x");
        // Each id has a:x at 1 before the mapping.
        visitor("mv1").mapToVisitor("mv2");
        assertTrue(marks("mv1").isEmpty());
        // The mapping empties mv1 and adds its count to mv2's: 1 + 1 = 2.
        assertEquals(Arrays.asList("a:x=2"), marks("mv2"));
        assertTrue(oms.events().stream().anyMatch(e -> e.startsWith("IM\tmv1\t") && e.endsWith("\tmv2")));
        visitor("mv3").profileMark("a", "x");
        // The target id holds a tab, the event field separator; its count is still read back under
        // the whole id.
        visitor("mv3").mapToVisitor("mv4\tb");
        assertEquals(Arrays.asList("a:x=1"), marks("mv4\tb"));
    }

    @Test
    void givesTheVisitorIdAndDecachesOnTheOms() throws Exception
    {
        Visitor v = visitor("dc1");
        assertEquals("dc1", v.getVisitorId());
        // deleteCache is expected to return an empty string and to leave visitor:dc1 in the
        // server's decached list.
        assertEquals("", v.deleteCache());
        assertTrue(oms.decached().contains("visitor:dc1"));
        // A page with no headers at all gives an empty visitor id rather than null.
        Host.page();
        assertEquals("", new Visitor().getVisitorId());
    }

    @Test
    void postsApplicationEvents() throws Exception
    {
        Visitor v = visitor("ae1");
        // The space in "a b" is expected as a+b in the posted line.
        v.applicationEvent("click", new String[] {"a b", "c"}, 1000L, 2);
        v.applicationEvent("view", new String[] {"d"}, 2);
        ArrayList<Object> lists = new ArrayList<Object>();
        lists.add(new String[] {"e"});
        lists.add(new String[] {"f", "g"});
        // The two list forms are expected to post different arrays of the same list: f,g for the
        // form with a timestamp and e for the form without.
        v.applicationEvent("pick", lists, 1000L, 2);
        v.applicationEvent("pick", lists, 3);
        List<String> events = oms.events();
        assertTrue(events.contains("AE\tae1\t1000\t2\tclick\ta+b\tc"));
        assertTrue(events.contains("AE\tae1\t5000\t2\tview\td"));
        assertTrue(events.contains("AE\tae1\t1000\t2\tpick\tf\tg"));
        assertTrue(events.contains("AE\tae1\t5000\t3\tpick\te"));

        // Any element that is not a String[] makes the list form throw OMSException.
        lists.add("not a String[]");
        assertThrows(OMSException.class, () -> visitor("ae1").applicationEvent("pick", lists, 2));
    }

    @Test
    void failsWhenTheOmsIsNotConfigured() throws Exception
    {
        // assertThrows returns the exception, so its message can be compared with
        // OMSException.OMSNOTCONFIG.
        Host.withoutSettings(() -> assertEquals(OMSException.OMSNOTCONFIG,
            assertThrows(OMSException.class, () -> visitor("nc1").profileMark("a", "x")).getMessage()), "$MYOMS$/HOST");
    }
}
