/*
 * Stand-in for the CDS's attribute tree (com.garderen.common.client.util), written for this
 * project's build: the host's own classes cannot be had. One node of a tree of strings,
 * integers, dates, nil, lists and dictionaries, as the OMS sends them in application/x-vgn-attr.
 */
package com.garderen.common.client.util;

public abstract class BobAttr
{
    /**
     * The attribute as the text that BobTalk2.parseResponse reads back, types kept. The
     * stand-in has this one form, so the flag is accepted and the same text is written.
     */
    public String toString(boolean typed)
    {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    public String toString()
    {
        return toString(true);
    }

    abstract void write(StringBuilder out);

    /** Writes s quoted, with non-ASCII characters escaped so the text is plain ASCII. */
    static void quote(StringBuilder out, String s)
    {
        out.append('"');
        for (int ii = 0; ii < s.length(); ii++)
        {
            char ch = s.charAt(ii);
            if (ch == '"' || ch == '\\')
                out.append('\\').append(ch);
            else if (ch < 0x20 || ch > 0x7e)
                out.append(String.format("\\u%04x", (int) ch));
            else
                out.append(ch);
        }
        out.append('"');
    }
}
