/*
 * Builds comma-separated 'category:keyword' lists for an object found from a template id, a
 * project or a table record. Each of the three public entry points borrows a pooled connection,
 * resolves the object id it needs, and hands the open connection to fromOid, which runs the
 * keyword query and formats the rows. The entry point frees the connection in a finally block. A
 * null result means no matching rows.
 */
package com.garderen.oms.client.impl;

import com.garderen.cds.client.impl.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

class CategoryKeywords {

    protected CategoryKeywords() {}

    /**
     * Reads the category keywords of type c attached directly to the template object oid.
     */
    public static String fromTemplate(HttpServletRequest request, String oid) throws Exception {

        String catkeys = null;

        // try the category of the template object
        DBConnectionManager conn = DBConnectionManager.getInstance();
        Connection c = conn.getConnection("system-internal");
        try {
            catkeys = fromOid( request, c, "c", oid );
        }
        finally {
            conn.freeConnection("system-internal", c);
        }
        return catkeys;
    }



    /**
     * Finds the project of the given table record, or of the template row, and returns that
     * project's keywords of type p.
     */
    public static String fromProject(HttpServletRequest request, String table, String record, String oid) throws Exception {

        String catkeys = null;

        // try the project of the specified record or the current template
        DBConnectionManager conn = DBConnectionManager.getInstance();
        Connection c = conn.getConnection("system-internal");
        try {
            // Both table and record must be non-null to search by record; otherwise only the
            // template row is matched. Integer.decode accepts a decimal or 0x-prefixed oid, so
            // '0x1F' and '31' both give 31.
            boolean byRecord = (table != null && record != null);
            Integer noid = Integer.decode(oid);
            String query = null;
            if (byRecord) {
                query = "SELECT Project FROM vgn_ci WHERE ( NameOfTable = ?";
                query += " AND RecordID = ?";

                query += " ) OR ( ";
                query += "NameOfTable = 'template' AND bobdb__objid = ?";
                query += " )";
            }
            else {
                query = "SELECT Project FROM vgn_ci WHERE NameOfTable = 'template' AND bobdb__objid = ?";
            }
            PreparedStatement s = c.prepareStatement(query);
            try {
                if (byRecord) {
                    s.setString(1, table);
                    s.setString(2, record);
                    s.setInt(3, noid.intValue());
                }
                else {
                    s.setInt(1, noid.intValue());
                }
                ResultSet r = s.executeQuery();
                // Only the first row is used. The text after the last '/' of Project is read as
                // hex, so 'a/b/1F' becomes 0x1F; with no '/', index is 0 and the whole value is
                // used.
                if (r.next()) {
                    String projid = r.getString("Project");
                    int index = projid.lastIndexOf('/') + 1;
                    int length = projid.length();
                    String id = new String(projid.toCharArray(), index, length - index);
                    projid = "0x" + id;
                    if (catkeys == null) {
                        catkeys = fromOid( request, c, "p", projid );
                    }
                    else {
                        catkeys += "," + fromOid( request, c, "p", projid );
                    }
                }
            } finally {
                s.close();
            }
        }
        finally {
            conn.freeConnection("system-internal", c);
        }
        return catkeys;
    }

    /**
     * Looks up the object id of the row with this table name and record id and returns that
     * object's own keywords of type c. It returns null if there is no row or the id is null.
     */
    public static String fromRecord(HttpServletRequest request, String table, String record) throws Exception {

        String id = null;
        String catkeys = null;

        //try the category of the specified record
        DBConnectionManager conn = DBConnectionManager.getInstance();
        Connection c = conn.getConnection("system-internal");
        try {
            String query = "SELECT bobdb__objid FROM vgn_ci WHERE NameOfTable = ?";
            query += " AND RecordID = ?";
            PreparedStatement s = c.prepareStatement(query);
            try {
                s.setString(1, table);
                s.setString(2, record);
                ResultSet r = s.executeQuery();
                if (r.next()) {
                    id = r.getString("bobdb__objid");
                    if (id != null) {
                        catkeys = fromOid( request, c, "c", id );
                    }
                }
            } finally {
                s.close();
            }
        }
        finally {
            conn.freeConnection("system-internal", c);
        }
        return catkeys;
    }



    /**
     * Runs the keyword query for one object and joins the rows in result order; rows (color, red)
     * and (size, large) give 'color:red,size:large'. The connection belongs to the caller and
     * stays open; only the statement is closed here.
     */
    public static String fromOid(HttpServletRequest request, Connection c, String type, String oid) throws Exception {

        String catkeys = null;
        Integer noid = Integer.decode(oid);
        Statement s = c.createStatement();
        try {
            String query = "SELECT category,keyword FROM vgn_kr, vgn_cc WHERE boboid = ";
            // The oid is decoded to an Integer before it goes into the SQL text, so only its
            // decimal digits appear; for example '0x1F' is sent as 31.
            query += noid.toString();
            query += " AND catkey = bobdb__objid AND type = '";
            query += type;
            query += "'";
            ResultSet r = s.executeQuery(query);
            while (r.next()) {
                if (catkeys == null) {
                    catkeys = r.getString("category") + ":" + r.getString("keyword");
                }
                else {
                    catkeys += "," + r.getString("category") + ":" + r.getString("keyword");
                }
            }
         } finally {
            s.close();
        }
        return catkeys;
    }
}
