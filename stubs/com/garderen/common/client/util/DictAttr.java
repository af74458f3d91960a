/* Stand-in for the CDS's dictionary attribute, written as {"key":value,...}; see BobAttr. */
package com.garderen.common.client.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class DictAttr extends BobAttr
{
    private final LinkedHashMap<String, BobAttr> m_items = new LinkedHashMap<String, BobAttr>();

    public void put(String key, BobAttr value)
    {
        m_items.put(key, value == null ? new NilAttr() : value);
    }

    public void put(String key, String value)
    {
        put(key, value == null ? null : new StringAttr(value));
    }

    public void put(String key, int value)
    {
        put(key, new IntAttr(value));
    }

    public void add(String key, BobAttr value)
    {
        put(key, value);
    }

    public void add(String key, String value)
    {
        put(key, value);
    }

    /** Adds every entry of another dictionary, replacing entries of the same key. */
    public void add(DictAttr other)
    {
        m_items.putAll(other.m_items);
    }

    public BobAttr get(String key)
    {
        return m_items.get(key);
    }

    public boolean containsKey(String key)
    {
        return m_items.containsKey(key);
    }

    public void remove(String key)
    {
        m_items.remove(key);
    }

    public void clear()
    {
        m_items.clear();
    }

    public Enumeration keys()
    {
        return Collections.enumeration(m_items.keySet());
    }

    /** The value as text: a string's value, an integer's digits, null for nil or none. */
    public String getString(String key)
    {
        BobAttr value = get(key);
        if (value instanceof StringAttr)
            return ((StringAttr) value).getValue();
        if (value == null || value instanceof NilAttr)
            return null;
        return value.toString(true);
    }

    public IntAttr getInt(String key)
    {
        return (IntAttr) typed(key, IntAttr.class);
    }

    public DateAttr getDate(String key)
    {
        return (DateAttr) typed(key, DateAttr.class);
    }

    public DictAttr getDict(String key)
    {
        return (DictAttr) typed(key, DictAttr.class);
    }

    public ListAttr getList(String key)
    {
        return (ListAttr) typed(key, ListAttr.class);
    }

    private BobAttr typed(String key, Class type)
    {
        BobAttr value = get(key);
        return type.isInstance(value) ? value : null;
    }

    void write(StringBuilder out)
    {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, BobAttr> entry : m_items.entrySet())
        {
            if (!first)
                out.append(',');
            first = false;
            quote(out, entry.getKey());
            out.append(':');
            entry.getValue().write(out);
        }
        out.append('}');
    }
}
