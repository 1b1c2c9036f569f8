/*
 * At construction, adds a hidden full-width view to the activity's decor view, as tall as
 * ScreenDimens reports the status bar. The setters only switch its visibility and set its
 * background colour.
 */
package com.torsazo.appstore.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws a tint view behind a translucent status bar: a view of the status bar's height at the top
 * of the window's decor view, coloured by setStatusBarTintColor.
 */
public class StatusBarTintManager {
    private final View tintView;

    public StatusBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        tintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.getStatusBarHeight(activity));
        // Top gravity pins the view over the status bar area, since the decor view lays out its
        // children with FrameLayout params.
        params.gravity = Gravity.TOP;
        tintView.setLayoutParams(params);
        // It stays hidden until setStatusBarTintEnabled(true) is called.
        tintView.setVisibility(View.GONE);
        decorView.addView(tintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintColor(int color) {
        tintView.setBackgroundColor(color);
    }
}
