/* Stand-in for the CDS's integer attribute; see BobAttr. */
package com.garderen.common.client.util;

public class IntAttr extends BobAttr
{
    private final int m_value;

    public IntAttr(int value)
    {
        m_value = value;
    }

    public int getValue()
    {
        return m_value;
    }

    public Integer getIntObj()
    {
        return Integer.valueOf(m_value);
    }

    void write(StringBuilder out)
    {
        out.append(m_value);
    }
}
