/*
 * Stand-in for the CDS's database connection pools. Pool P opens JDBC connections to the URL of
 * the setting $MYCDS$/db/P/URL (user $MYCDS$/db/P/USER, password $MYCDS$/db/P/PASSWORD) and
 * keeps freed ones for reuse.
 */
package com.garderen.cds.client.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class DBConnectionManager
{
    private static final DBConnectionManager s_instance = new DBConnectionManager();

    private final Map<String, Deque<Connection>> m_free = new HashMap<String, Deque<Connection>>();

    public static DBConnectionManager getInstance()
    {
        return s_instance;
    }

    public synchronized Connection getConnection(String pool) throws SQLException
    {
        Deque<Connection> free = m_free.get(pool);
        while (free != null && !free.isEmpty())
        {
            Connection c = free.pop();
            if (!c.isClosed())
                return c;
        }
        LocalConfigImpl config = LocalConfigImpl.getInstance();
        String prefix = "$MYCDS$/db/" + pool + "/";
        String url = config == null ? null : config.getConfigValue(prefix + "URL");
        if (url == null)
            throw new SQLException("no database configured for pool " + pool);
        return DriverManager.getConnection(url, config.getConfigValue(prefix + "USER"),
                                           config.getConfigValue(prefix + "PASSWORD"));
    }

    public synchronized void freeConnection(String pool, Connection c)
    {
        m_free.computeIfAbsent(pool, p -> new ArrayDeque<Connection>()).push(c);
    }
}
