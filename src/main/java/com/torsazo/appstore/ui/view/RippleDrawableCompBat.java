/*
 * Builds and edits RippleDrawable backgrounds. createCenterRipple installs one whose content layer
 * is tagged android.R.id.background, and setBackground later swaps that layer while the view still
 * has a ripple.
 */
package com.torsazo.appstore.ui.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * Ripple touch feedback for buttons: the ripple spreads from the touch point over the view's
 * background.
 */
public class RippleDrawableCompBat {

    /**
     * Gives the view a ripple of colour front over a background of colour bg; a radius of 0 lets the
     * ripple cover the whole view.
     */
    public static void createCenterRipple(View view, int front, int bg, float radius) {
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(front), new ColorDrawable(bg), null);
        // Tagging layer 0 lets setBackground find the content by id later.
        ripple.setId(0, android.R.id.background);
        if (radius > 0) {
            // The radius is truncated to whole pixels, so 12.7 becomes 12.
            ripple.setRadius((int) radius);
        }
        view.setBackground(ripple);
    }

    /**
     * Replaces the content under the view's ripple, or the whole background when it has none.
     */
    public static void setBackground(View view, Drawable drawable) {
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) background;
            ripple.setDrawableByLayerId(android.R.id.background, drawable);
            // The new drawable goes under the existing ripple, so the touch feedback is kept.
            ripple.invalidateSelf();
        } else {
            view.setBackground(drawable);
        }
    }
}
