package com.garderen.oms.client.beans;

import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.standin.OMSServer;

import java.sql.Connection;
import java.sql.Statement;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Plays the CDS host for the tests: the stand-in OMS and MCS, the database and the page context. */
class Host
{
    private static OMSServer s_oms = null;

    /** The stand-in server, started once on a free loopback port that the settings then name. */
    static synchronized OMSServer oms() throws Exception
    {
        if (s_oms == null)
        {
            System.setProperty("$MYOMS$/PORT", "0");
            s_oms = OMSServer.start();
            System.setProperty("$MYOMS$/PORT", String.valueOf(s_oms.getPort()));
            System.setProperty("$MYMCS$/MCS_PORT", String.valueOf(s_oms.getPort()));
        }
        return s_oms;
    }

    /** Fills the page context with a request carrying the given header names and values. */
    static MockHttpServletResponse page(String... headers)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int ii = 0; ii < headers.length; ii += 2)
            request.addHeader(headers[ii], headers[ii + 1]);
        MockHttpServletResponse response = new MockHttpServletResponse();
        VignettePageContext.setPageContext(new MockPageContext(new MockServletContext(), request, response));
        return response;
    }

    static void sql(String... statements) throws Exception
    {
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
