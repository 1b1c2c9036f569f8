/*
 * Maps pager positions to their mirror image for right-to-left order.
 */
package com.torsazo.appstore.util;

import android.support.v4.view.PagerAdapter;

public final class RtlPagerUtil {

    private static int mirrorIndex(PagerAdapter adapter, int index) {
        if (index >= 0) {
            int count = adapter.getCount();
            // With 5 pages, index 0 maps to 4 and 4 maps to 0; negative indexes pass through
            // unchanged.
            return (count - 1) - index;
        } else {
            return index;
        }
    }

    public static int reverseIndex(PagerAdapter adapter, int index) {
        return mirrorIndex(adapter, index);
    }

    public static int reverseItemIndex(PagerAdapter adapter, int index) {
        return mirrorIndex(adapter, index); // Always mirror for Items
    }

}
