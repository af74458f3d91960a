/*
 * Stand-in for the CDS's reader of application/x-vgn-attr answers: parses the text that
 * BobAttr.toString(true) writes back into the attribute tree.
 */
package com.garderen.common.client.util;

import java.nio.charset.StandardCharsets;

public class BobTalk2
{
    private final String m_text;
    private int m_pos = 0;

    private BobTalk2(String text)
    {
        m_text = text;
    }

    public static BobAttr parseResponse(byte[] body)
    {
        BobTalk2 parser = new BobTalk2(new String(body, StandardCharsets.UTF_8).trim());
        BobAttr attr = parser.value();
        if (parser.m_pos != parser.m_text.length())
            throw parser.error("trailing text");
        return attr;
    }

    private BobAttr value()
    {
        if (m_pos >= m_text.length())
            throw error("unexpected end");
        char ch = m_text.charAt(m_pos);
        if (ch == '"')
            return new StringAttr(string());
        if (ch == '@')
        {
            m_pos++;
            return new DateAttr(Long.parseLong(number()));
        }
        if (ch == '[')
        {
            ListAttr list = new ListAttr();
            m_pos++;
            if (!skip(']'))
            {
                do
                    list.add(value());
                while (skip(','));
                expect(']');
            }
            return list;
        }
        if (ch == '{')
        {
            DictAttr dict = new DictAttr();
            m_pos++;
            if (!skip('}'))
            {
                do
                {
                    String key = string();
                    expect(':');
                    dict.put(key, value());
                }
                while (skip(','));
                expect('}');
            }
            return dict;
        }
        if (m_text.startsWith("nil", m_pos))
        {
            m_pos += 3;
            return new NilAttr();
        }
        return new IntAttr(Integer.parseInt(number()));
    }

    private String number()
    {
        int start = m_pos;
        if (m_pos < m_text.length() && m_text.charAt(m_pos) == '-')
            m_pos++;
        while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
            m_pos++;
        if (m_pos == start)
            throw error("value expected");
        return m_text.substring(start, m_pos);
    }

    private String string()
    {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true)
        {
            if (m_pos >= m_text.length())
                throw error("unterminated string");
            char ch = m_text.charAt(m_pos++);
            if (ch == '"')
                return out.toString();
            if (ch == '\\')
            {
                if (m_pos >= m_text.length())
                    throw error("unterminated string");
                ch = m_text.charAt(m_pos++);
                if (ch == 'u')
                {
                    if (m_pos + 4 > m_text.length())
                        throw error("bad escape");
                    ch = (char) Integer.parseInt(m_text.substring(m_pos, m_pos + 4), 16);
                    m_pos += 4;
                }
            }
            out.append(ch);
        }
    }

    private boolean skip(char ch)
    {
        if (m_pos < m_text.length() && m_text.charAt(m_pos) == ch)
        {
            m_pos++;
            return true;
        }
        return false;
    }

    private void expect(char ch)
    {
        if (!skip(ch))
            throw error("'" + ch + "' expected");
    }

    private IllegalArgumentException error(String what)
    {
        return new IllegalArgumentException("bad attribute text at " + m_pos + ": " + what);
    }
}
