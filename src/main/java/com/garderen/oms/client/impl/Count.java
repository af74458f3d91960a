/*
 * Immutable holder of a category, a keyword and a count, printed as category:keyword=count, for
 * example color:red=3. The count is stored boxed, and getCount returns it as an int.
 */
package com.garderen.oms.client.impl;

import com.garderen.oms.client.beans.ICount;

public class Count implements ICount {

    protected String mCategory = null;
    protected String mKeyword  = null;
    protected Integer mCount   = null;

    public Count (String category, String keyword, int count) {
        mCategory = category;
        mKeyword = keyword;
        mCount = new Integer(count);
    }

    public String getCategory() {
        return mCategory;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public int getCount() {
        return mCount.intValue();
    }

    public String toString() {
        return mCategory + ":" + mKeyword + "=" + mCount;
    }
}
