/* Stand-in for the CDS's sortable list, with the members getTopNVisits calls. */
package com.garderen.common.client.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

public class SmartList
{
    private final Vector m_items = new Vector();

    public void add(Object item)
    {
        m_items.add(item);
    }

    public int size()
    {
        return m_items.size();
    }

    public void sort(Comparator order)
    {
        Collections.sort(m_items, order);
    }

    public Enumeration elements()
    {
        return m_items.elements();
    }
}
