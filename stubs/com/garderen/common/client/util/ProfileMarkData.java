/* Stand-in for the CDS's keyword and profile mark count pair, as getTopNVisits sorts them. */
package com.garderen.common.client.util;

public class ProfileMarkData
{
    private final String m_key;
    private final int m_mark;

    public ProfileMarkData(String key, int mark)
    {
        m_key = key;
        m_mark = mark;
    }

    public String getKey()
    {
        return m_key;
    }

    public int getMark()
    {
        return m_mark;
    }
}
