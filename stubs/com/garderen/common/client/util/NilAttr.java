/* Stand-in for the CDS's nil attribute, written as "nil"; see BobAttr. */
package com.garderen.common.client.util;

public class NilAttr extends BobAttr
{
    void write(StringBuilder out)
    {
        out.append("nil");
    }
}
