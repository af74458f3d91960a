/* Stand-in for the CDS's list attribute, written as [a,b,...]; see BobAttr. */
package com.garderen.common.client.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class ListAttr extends BobAttr
{
    private final Vector<BobAttr> m_items = new Vector<BobAttr>();

    public ListAttr()
    {
    }

    public ListAttr(String[] values)
    {
        add(values);
    }

    public void add(BobAttr item)
    {
        m_items.add(item);
    }

    public void add(String value)
    {
        m_items.add(value == null ? new NilAttr() : new StringAttr(value));
    }

    public void add(String[] values)
    {
        for (int ii = 0; ii < values.length; ii++)
            add(values[ii]);
    }

    public Enumeration elements()
    {
        return Collections.enumeration(m_items);
    }

    /** The string items, in order; items of other types are left out. */
    public StringList toStringList()
    {
        StringList list = new StringList();
        for (BobAttr item : m_items)
            if (item instanceof StringAttr)
                list.add(((StringAttr) item).getValue());
        return list;
    }

    void write(StringBuilder out)
    {
        out.append('[');
        for (int ii = 0; ii < m_items.size(); ii++)
        {
            if (ii != 0)
                out.append(',');
            m_items.get(ii).write(out);
        }
        out.append(']');
    }
}
