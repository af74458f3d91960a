/*
 * Stand-in for the CDS's template registry: each template's id, path, object id and record
 * table, read from the table vgn_template_meta of the "system-internal" pool.
 */
package com.garderen.common.client.util;

import com.garderen.cds.client.impl.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TemplateMetaData
{
    private static final TemplateMetaData s_instance = new TemplateMetaData();

    public static TemplateMetaData getInstance()
    {
        return s_instance;
    }

    /** The id of the template at path, 0 when none is registered there. */
    public int getTemplateId(String path)
    {
        String id = lookup("SELECT TemplateId FROM vgn_template_meta WHERE Path = ?", path);
        return id == null ? 0 : Integer.parseInt(id);
    }

    /** The template's object id, such as "0x1F", or null. */
    public String getTemplateOid(int id)
    {
        return lookup("SELECT Oid FROM vgn_template_meta WHERE TemplateId = ?", Integer.valueOf(id));
    }

    /** The table of the template's records, or null. */
    public String getTableName(int id)
    {
        return lookup("SELECT TableName FROM vgn_template_meta WHERE TemplateId = ?", Integer.valueOf(id));
    }

    private String lookup(String query, Object key)
    {
        DBConnectionManager pools = DBConnectionManager.getInstance();
        try
        {
            Connection c = pools.getConnection("system-internal");
            try (PreparedStatement s = c.prepareStatement(query))
            {
                s.setObject(1, key);
                ResultSet r = s.executeQuery();
                return r.next() ? r.getString(1) : null;
            }
            finally
            {
                pools.freeConnection("system-internal", c);
            }
        }
        catch (java.sql.SQLException e)
        {
            throw new IllegalStateException("template meta data: " + e.getMessage(), e);
        }
    }
}
