/*
 * Stand-in for the CDS's database helper: qualifies a table name with the system database's
 * schema, the setting /cms/bob/TEMPLATE_SYSTEM_DB_SCHEMA (the name is left as it is without one).
 */
package com.garderen.common.client.util;

import com.garderen.cds.client.impl.LocalConfigImpl;

public class DBUtil
{
    private final LocalConfigImpl m_config;

    public DBUtil(LocalConfigImpl config)
    {
        m_config = config;
    }

    public String sysUserTableName(String table)
    {
        String schema = m_config.getConfigValue("/cms/bob/TEMPLATE_SYSTEM_DB_SCHEMA");
        return (schema == null || schema.length() == 0) ? table : schema + "." + table;
    }
}
