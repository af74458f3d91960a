/* Stand-in for the CDS's list of strings, as ListAttr.toStringList gives it; see BobAttr. */
package com.garderen.common.client.util;

import java.util.ArrayList;

public class StringList
{
    private final ArrayList<String> m_items = new ArrayList<String>();

    public void add(String item)
    {
        m_items.add(item);
    }

    public String[] toArray()
    {
        return m_items.toArray(new String[0]);
    }
}
