/* Stand-in for the CDS's string attribute; see BobAttr. */
package com.garderen.common.client.util;

public class StringAttr extends BobAttr
{
    private final String m_value;

    public StringAttr(String value)
    {
        m_value = value;
    }

    public String getValue()
    {
        return m_value;
    }

    void write(StringBuilder out)
    {
        quote(out, m_value);
    }
}
