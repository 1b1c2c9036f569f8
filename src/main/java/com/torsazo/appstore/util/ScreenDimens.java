/*
 * Derives pixel sizes for card collections and the header from the display width and dimension
 * resources.
 */
package com.torsazo.appstore.util;

import android.content.Context;
import android.content.res.Resources;

import com.torsazo.appstore.R;

public final class ScreenDimens {

    public static int getCardEdgePadding(Resources resources) {
        // Takes the larger of the fixed padding and half the width beyond the max collection
        // width: 1440px wide with a 1200px max gives 120px per side unless the fixed dimen is
        // larger.
        return Math.max(resources.getDimensionPixelSize(R.dimen
                                                            .play_collection_edge_padding_minus_card_half_spacing),
                        (resources.getDisplayMetrics().widthPixels - resources
                            .getDimensionPixelSize(R.dimen.play_collection_max_width)) / 2);
    }

    public static int getCollectionContentWidth(Resources resources) {
        return resources.getDisplayMetrics().widthPixels - getCardEdgePadding(resources) * 2;
    }

    /**
     * Get the height of status bar
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimen, and the app's own
        // status_bar_height is used then.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusbarHeight;
        if (resourceId > 0) {
            statusbarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
            // use default status bar height
            statusbarHeight = resources.getDimensionPixelSize(R.dimen.status_bar_height);
        }
        return statusbarHeight;
    }

    /**
     * Get the height of header
     */
    public static int getHeaderHeight(Context context) {
        Resources resources = context.getResources();
        int headerHeight = 0;
        // 2/3 of the screen width
        headerHeight += Math.round(resources.getDisplayMetrics().widthPixels * 2 / 3);
        // plus tabbar height
        headerHeight += resources.getDimensionPixelSize(R.dimen.tab_bar_height);
        return headerHeight;
    }

}
