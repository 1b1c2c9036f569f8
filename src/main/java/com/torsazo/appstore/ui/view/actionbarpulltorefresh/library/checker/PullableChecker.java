package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.checker;

import android.view.View;

/**
 * Implementations get the touch point so they can exclude regions, such as a fast-scroll strip,
 * from starting a pull.
 */
public interface PullableChecker {

    /**
     * 判断View是否可以下拉
     *
     * @param view 可能可以下拉的View
     * @param x    手势触摸点的位置坐标x
     * @param y    手势触摸点的位置坐标y
     * @return true if target can pull down, false otherwise
     */
    boolean canPullDown(View view, float x, float y);

}
