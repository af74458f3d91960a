/* Stand-in for the CDS's date attribute, written as '@' and the milliseconds; see BobAttr. */
package com.garderen.common.client.util;

import java.util.Date;

public class DateAttr extends BobAttr
{
    private final long m_millis;

    public DateAttr(long millis)
    {
        m_millis = millis;
    }

    public Date toDate()
    {
        return new Date(m_millis);
    }

    void write(StringBuilder out)
    {
        out.append('@').append(m_millis);
    }
}
