/*
 * Shared fixture helpers for the bean tests, all of whose state is static and lives for the whole
 * JVM. oms starts the server once and writes its real port into the system properties that the OMS
 * and MCS port settings read. sampleData inserts the rows once through the system-internal pool.
 * page replaces the current page context with a fresh request and response, so beans used
 * afterwards see only the latest headers. withoutSettings points the settings at a trimmed copy of
 * the packaged file while a step runs.
 */
package com.garderen.oms.client.beans;

import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.standin.OMSServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Plays the CDS host for the tests: the stand-in OMS and MCS, the database and the page context. */
class Host
{
    /**
     * Null until the first oms call; nothing here resets it or stops the server.
     */
    private static OMSServer s_oms = null;
    /**
     * Guards against inserting the rows twice.
     */
    private static boolean s_sampleLoaded = false;

    /** The stand-in server, started once on a free loopback port that the settings then name. */
    static synchronized OMSServer oms() throws Exception
    {
        if (s_oms == null)
        {
            // Port 0 asks for any free port; once the server is up, the real port replaces it, and
            // the MCS port names the same server.
            System.setProperty("$MYOMS$/PORT", "0");
            s_oms = OMSServer.start();
            System.setProperty("$MYOMS$/PORT", String.valueOf(s_oms.getPort()));
            System.setProperty("$MYMCS$/MCS_PORT", String.valueOf(s_oms.getPort()));
        }
        return s_oms;
    }

    /** Visitors and segments, a template with keywords on it, its record and project, a metric. */
    static synchronized void sampleData() throws Exception
    {
        if (s_sampleLoaded)
            return;
        // Segment 1 holds u1 and u3, and segment 2 holds all three users. Template 7
        // (/site/article.jsp) has record type articles, while template 8 has none. vgn_ci gives
        // record r1 id 100 and the template id 31, and vgn_kr links ids 31, 100 and 42 to keywords
        // 501, 502 and 503.
        sql("INSERT INTO vgn_ur VALUES ('u1', 'ann', 'ann@example.org', 'FR'), ('u2', 'bob', 'bob@example.org', 'DE'),"
                + " ('u3', 'cy', 'cy@example.org', 'FR')",
            "INSERT INTO vgn_sg VALUES (1, 'French'), (2, 'Everyone')",
            "INSERT INTO vgn_sg_map_a VALUES (1, 'u1'), (1, 'u3'), (2, 'u1'), (2, 'u2'), (2, 'u3')",
            "INSERT INTO vgn_template_meta VALUES (7, '/site/article.jsp', '0x1F', 'articles'),"
                + " (8, '/site/bare.jsp', '0x20', NULL)",
            "INSERT INTO vgn_ci VALUES ('articles', 'r1', 100, 'site/news/2A'), ('template', NULL, 31, 'site/news/2A')",
            "INSERT INTO vgn_kr VALUES (31, 501, 'c'), (100, 502, 'c'), (42, 503, 'p')",
            "INSERT INTO vgn_cc VALUES (501, 'topic', 'news'), (502, 'topic', 'sport'), (503, 'section', 'europe')",
            "INSERT INTO vgn_metrics VALUES (5, 'signup')");
        // Set only after every statement has run.
        s_sampleLoaded = true;
    }

    /** Fills the page context with a request carrying the given header names and values. */
    static MockHttpServletResponse page(String... headers)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Arguments are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int ii = 0; ii < headers.length; ii += 2)
            request.addHeader(headers[ii], headers[ii + 1]);
        MockHttpServletResponse response = new MockHttpServletResponse();
        VignettePageContext.setPageContext(new MockPageContext(new MockServletContext(), request, response));
        return response;
    }

    /** Runs the page with the shipped settings less the named ones, then puts the settings back. */
    static void withoutSettings(Step step, String... names) throws Exception
    {
        Properties settings = new Properties();
        // Starts from the cds-config.properties resource on the class path.
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("cds-config.properties"))
        {
            settings.load(in);
        }
        for (String name : names)
            settings.remove(name);
        // The trimmed settings go to a temporary file, which is deleted afterwards.
        Path file = Files.createTempFile("cds-config", ".properties");
        try (OutputStream out = Files.newOutputStream(file))
        {
            settings.store(out, null);
        }
        System.setProperty(LocalConfigImpl.SETTINGS_PROPERTY, file.toString());
        try
        {
            step.run();
        }
        finally
        {
            // Cleared in finally, so later tests no longer read the trimmed file, even if the step
            // threw.
            System.clearProperty(LocalConfigImpl.SETTINGS_PROPERTY);
            Files.delete(file);
        }
    }

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions.
     */
    interface Step
    {
        void run() throws Exception;
    }

    static void sql(String... statements) throws Exception
    {
        // Runs the statements in order on one pooled connection, which is returned even if one of
        // them fails.
        Connection c = DBConnectionManager.getInstance().getConnection("system-internal");
        try (Statement s = c.createStatement())
        {
            for (String statement : statements)
                s.execute(statement);
        }
        finally
        {
            DBConnectionManager.getInstance().freeConnection("system-internal", c);
        }
    }
}
