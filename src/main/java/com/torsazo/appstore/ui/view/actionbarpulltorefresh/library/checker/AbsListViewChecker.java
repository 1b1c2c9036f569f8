/*
 * Decides whether any AbsListView subclass is scrolled to its top, so that a pull-down gesture may
 * start. canPullDown first checks the position of the first child. Then, when a fast-scroll thumb
 * is always shown, it refuses touches that land in the thumb's strip. The two nested helpers
 * separate the API level 11 calls from a fallback that reports a right-side scrollbar and no
 * always-visible fast scroll.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.checker;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

public class AbsListViewChecker implements PullableChecker {

    // 支持AbsListView类
    public static final Class<?>[] supportedViews = new Class<?>[]{AbsListView.class};

    // 第一个项是否可见
    @Override
    public boolean canPullDown(View view, float x, float y) {
        // 判断view类型
        AbsListView absListView = (AbsListView) view;

        boolean canPullDown;

        // 子项个数为0或者第一个项可见且top不大于listView的top
        if (absListView.getCount() == 0) {
            canPullDown = true;
        } else {
            // getChildAt(0) is null when no child view is attached, and that blocks the pull.
            // Example: with paddingTop 8, a first child at top 8 allows the pull, while top 2
            // means the row is partly scrolled up.
            if (absListView.getFirstVisiblePosition() == 0 // 第一个项可见
                    && absListView.getChildAt(0) != null // 第一个项不为空
                    && absListView.getChildAt(0).getTop() >= absListView.getPaddingTop()) {  // 第一个项的top不大于listView的top
                canPullDown = true;
            } else {
                canPullDown = false;
            }
        }

        // 支持FastScroll
        if (canPullDown && absListView.isFastScrollEnabled() && isFastScrollAlwaysVisible(absListView)) { //判断absListView是否有快速滚动的hanlder
            // Only the left and right positions narrow the allowed area;
            // SCROLLBAR_POSITION_DEFAULT matches no case and leaves the result unchanged. Example:
            // with a right-side bar 20 px wide and getRight 480, x must be below 460.
            switch (getScrollbarPosition(absListView)) {
                case View.SCROLLBAR_POSITION_LEFT:
                    // 判断是否是点中左侧的FastScroll所在的区域
                    canPullDown = x > absListView.getVerticalScrollbarWidth();
                    break;
                case View.SCROLLBAR_POSITION_RIGHT:
                    // 判断是否是点中右侧的FastScroll所在的区域
                    canPullDown = x < absListView.getRight() - absListView.getVerticalScrollbarWidth();
                    break;
            }
        }
        return canPullDown;
    }

    int getScrollbarPosition(AbsListView absListView) {
        // SDK_INT 11 is Honeycomb; the API 11 methods are called only from inside the nested
        // helper class.
        if (Build.VERSION.SDK_INT >= 11) {
            return HoneycombHelper.getScrollbarPosition(absListView);
        } else {
            return LegacyHelper.getScrollbarPosition(absListView);
        }
    }

    boolean isFastScrollAlwaysVisible(AbsListView absListView) {
        if (Build.VERSION.SDK_INT >= 11) {
            return HoneycombHelper.isFastScrollAlwaysVisible(absListView);
        } else {
            return LegacyHelper.isFastScrollAlwaysVisible(absListView);
        }
    }

    @TargetApi(11)
    static class HoneycombHelper {
        static int getScrollbarPosition(AbsListView absListView) {
            return absListView.getVerticalScrollbarPosition();
        }

        static boolean isFastScrollAlwaysVisible(AbsListView absListView) {
            return absListView.isFastScrollAlwaysVisible();
        }

    }

    /**
     * Fallback below API 11: it reports a right-side bar and a thumb that is never always visible,
     * so canPullDown skips the fast-scroll branch.
     */
    static class LegacyHelper {
        static int getScrollbarPosition(AbsListView absListView) {
            return View.SCROLLBAR_POSITION_RIGHT;
        }

        static boolean isFastScrollAlwaysVisible(AbsListView absListView) {
            return false;
        }

    }

}
