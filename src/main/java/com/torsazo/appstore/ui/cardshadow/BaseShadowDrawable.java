/*
 * Holds the shared radius, inset and fill paint of the card background drawables. It keeps the
 * paint color in step with the view's drawable state through a ColorStateList.
 */
package com.torsazo.appstore.ui.cardshadow;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class BaseShadowDrawable extends Drawable {
    protected float inset;
    protected float radius;
    protected ColorStateList colorStateList;
    protected Paint paint;

    private int defaultColor;

    BaseShadowDrawable(ColorStateList colorStateList, float radius, float inset) {
        this.radius = radius;

        this.colorStateList = colorStateList;
        // The list is dereferenced here, so it must be non-null; its default color is also the
        // fallback when no state matches.
        defaultColor = colorStateList.getDefaultColor();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(defaultColor);
        this.inset = inset;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Only a stateful list recolors the paint; returning true tells the framework the
        // drawable's appearance changed.
        if (colorStateList != null && colorStateList.isStateful()) {
            paint.setColor(colorStateList.getColorForState(stateSet, defaultColor));
            invalidateSelf();
            return true;
        }
        return super.onStateChange(stateSet);
    }

    @Override
    public boolean isStateful() {
        return colorStateList != null && colorStateList.isStateful();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
