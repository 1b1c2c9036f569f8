/*
 * Treats a ScrollView as pullable when its vertical scroll offset is zero or less, that is, when
 * its content sits at the top.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.checker;

import android.view.View;
import android.widget.ScrollView;

public class ScrollViewChecker implements PullableChecker {

    public static final Class<?>[] supportedViews = new Class<?>[]{ScrollView.class};

    @Override
    public boolean canPullDown(View view, float x, float y) {
        return view.getScrollY() <= 0;
    }
}
