/* Stand-in for the CDS's ProfileMarkData ordering: highest mark first. */
package com.garderen.common.client.util;

import java.util.Comparator;

public class ProfileMarkComp
{
    public static final Comparator cmp = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return Integer.compare(((ProfileMarkData) b).getMark(), ((ProfileMarkData) a).getMark());
        }
    };
}
