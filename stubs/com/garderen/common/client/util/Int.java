/* Stand-in for the CDS's int holder: an int that prints as its decimal digits. */
package com.garderen.common.client.util;

public class Int
{
    private final int m_value;

    public Int(int value)
    {
        m_value = value;
    }

    public String toString()
    {
        return Integer.toString(m_value);
    }
}
