/*
 * Lets a WebView start a pull-down only when its vertical scroll offset is at most zero; the touch
 * coordinates x and y are ignored.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.checker;

import android.view.View;
import android.webkit.WebView;

public class WebViewChecker implements PullableChecker {

    public static final Class<?>[] supportedViews = new Class<?>[]{WebView.class};

    @Override
    public boolean canPullDown(View view, float x, float y) {
        // WebView getScrollY()=0判断其是否已滑到最顶部
        return view.getScrollY() <= 0;
    }

}
