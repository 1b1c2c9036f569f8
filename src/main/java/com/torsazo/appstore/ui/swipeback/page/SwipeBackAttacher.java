/*
 * Holds a SwipeBackFragment. attach inflates the swipe-back layout with no parent and hands the
 * fragment to it through attachToFragment. The inflater comes from the fragment's activity, so
 * attach runs after the fragment has an activity.
 */
package com.torsazo.appstore.ui.swipeback.page;

import android.view.LayoutInflater;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.swipeback.SwipeBackLayout;

/**
 * SwipeBackFragment helper
 */
public class SwipeBackAttacher {

    private SwipeBackFragment fragment;

    private SwipeBackLayout swipeBackLayout;

    public SwipeBackAttacher(SwipeBackFragment fragment) {
        this.fragment = fragment;
    }


    public void attach() {
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.swipeback_layout, null);
        swipeBackLayout.attachToFragment(fragment);
    }
}
