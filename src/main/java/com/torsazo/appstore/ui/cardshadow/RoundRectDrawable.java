/*
 * Fills the inset bounds with a rounded rectangle in the state-dependent paint color. It reports
 * the same shape as the view outline, so a view can clip to rounded corners while the platform
 * casts the shadow.
 */
package com.torsazo.appstore.ui.cardshadow;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

/**
 * Draws a rounded rectangle.
 */
final class RoundRectDrawable extends BaseShadowDrawable {
    private final RectF drawRect = new RectF();
    private final Rect bounds = new Rect();

    RoundRectDrawable(ColorStateList colorStateList, float radius, float inset) {
        super(colorStateList, radius, inset);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawRoundRect(drawRect, radius, radius, paint);
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        // Inset is rounded up to whole pixels: inset 2.3 on bounds (0,0,100,50) gives (3,3,97,47),
        // used for both drawing and outline.
        this.bounds.inset((int) Math.ceil(inset), (int) Math.ceil(inset));
        drawRect.set(this.bounds);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void getOutline(Outline outline) {
        outline.setRoundRect(bounds, radius);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {

    }
}
