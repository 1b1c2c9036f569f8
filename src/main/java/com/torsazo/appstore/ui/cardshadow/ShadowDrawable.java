/*
 * Paints a card's rounded rectangle with a soft shadow drawn around it. Changes to bounds or
 * shadow size only set a dirty flag. The next draw then rebuilds one top-left corner path and the
 * gradient shaders. That corner and an edge strip are drawn four times by translating and rotating
 * the canvas, shifted down by half the shadow size. The card body is painted on top last. setAlpha
 * and setColorFilter reach all three paints, so the shadow and the body change together.
 */
package com.torsazo.appstore.ui.cardshadow;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import com.torsazo.appstore.R;

/**
 * A rounded rectangle drawable which also includes shadow around.
 */
public final class ShadowDrawable extends BaseShadowDrawable {
    private final int startColor;
    private final int endColor;

    /**
     * Shadow size as given; half of it shifts the shadow down and pulls the corner centers inward.
     */
    private float shadowSize;
    /**
     * Width of the gradient band around the card.
     */
    private float blurSize;
    /**
     * Draw rebuilds the path and shaders only while this is true.
     */
    private boolean dirty = true;
    /**
     * Quarter-ring outline of the top-left corner shadow, centered on the origin and reused for
     * all four corners.
     */
    private Path path;
    private final RectF bounds;
    private Paint cornerPaint;
    private Paint edgePaint;
    /**
     * Scratch rectangle shared by every instance for corner drawing before API 17.
     */
    private static RectF sharedRect;

    public ShadowDrawable(Resources resources, ColorStateList colorStateList,
                          float radius, float shadowSize, float inset) {


        super(colorStateList, radius, inset);

        startColor = resources.getColor(R.color.play_card_shadow_start_color);
        endColor = resources.getColor(R.color.play_card_shadow_end_color);
        // Field shadowSize starts at 0, so passing 0 skips the update and leaves blurSize 0 with
        // dirty already true.
        setShadowSize(shadowSize);

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setDither(true);
        bounds = new RectF();
        edgePaint = new Paint(cornerPaint);
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        cornerPaint.setAlpha(alpha);
        edgePaint.setAlpha(alpha);
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        dirty = true;
    }

    final void setShadowSize(float unscaledShadowSize) {
        // Negative sizes are rejected; an unchanged size returns without invalidating.
        if (unscaledShadowSize < 0) {
            throw new IllegalArgumentException("invalid shadow size");
        }
        if (this.shadowSize != unscaledShadowSize) {
            this.shadowSize = unscaledShadowSize;
            // Shadow size 4 gives a blur band of 6.
            this.blurSize = unscaledShadowSize * 1.5f;
            dirty = true;
            invalidateSelf();
        }
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        cornerPaint.setColorFilter(cf);
        edgePaint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (dirty) {
            // Bounds are read at rebuild time, which is why onBoundsChange only marks the cache
            // dirty.
            bounds.set(getBounds());
            bounds.inset(inset, inset);
            final RectF cornerRect = new RectF(-radius, -radius,
                    radius, radius);
            // The outerRect is the outer bounds of the shadow for the top-left corner,
            // the corner bounds extended by the blur size.
            final RectF outerRect = new RectF(cornerRect);
            outerRect.inset(-blurSize, -blurSize);

            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }
            // draw top left corner
            path.setFillType(Path.FillType.EVEN_ODD);

            // Start at the inner corner edge, then go left to the outer edge
            path.moveTo(-radius, 0);
            // From the inner circle's left point out to the outer circle, a quarter arc up, then
            // back along the inner arc: a quarter ring whose inside, the card corner, stays
            // unfilled.
            path.rLineTo(-blurSize, 0);
            // outer arc, then inner arc back
            path.arcTo(outerRect, 180f, 90, false);
            path.arcTo(cornerRect, 270f, -90, false);
            path.close();

            // Corner gradient holds startColor up to the card edge, then fades to endColor at the
            // outer edge; radius 4 with blur 6 gives startRatio 0.4.
            final float startRatio = radius / (radius + blurSize);
            // A zero radius and zero blur would give a zero gradient radius, so the shader is
            // skipped then.
            if ((radius + blurSize) > 0f) {
                cornerPaint.setShader(new RadialGradient(0, 0, radius + blurSize,
                        new int[]{startColor, startColor, endColor},
                        new float[]{0f, startRatio, 1f}
                        , Shader.TileMode.CLAMP));
            }

            // Edge gradient runs across the band along y in each corner's rotated frame, flat for
            // the first half and then fading.
            edgePaint.setShader(new LinearGradient(0, -radius + blurSize,
                    0, -radius - blurSize,
                    new int[]{startColor, startColor, endColor},
                    new float[]{0f, 0.5f, 1f}
                    , Shader.TileMode.CLAMP));
            dirty = false;
        }
        // Shifting down by half the shadow size makes more shadow show below the card than above
        // it.
        canvas.translate(0, shadowSize / 2);

        final float edgeShadowTop = -radius - blurSize;
        // Corner centers sit radius plus half the shadow inside the bounds; radius 4 and shadow 4
        // give 6, so a 100-wide card has an 88-long horizontal edge.
        final float inset = radius + shadowSize / 2;
        // True when the edges between the corners have a positive length
        boolean drawHorizontalEdges = bounds.width() - 2 * inset > 0;
        boolean drawVerticalEdges = bounds.height() - 2 * inset > 0;

        // LT
        int saved = canvas.save();
        // Each corner puts the origin at its corner center. Rotating by 0, 180, 270 or 90 degrees
        // turns the top-left shape into that corner, and its edge strip runs along local x.
        canvas.translate(bounds.left + inset, bounds.top + inset);
        canvas.drawPath(path, cornerPaint);
        if (drawHorizontalEdges) {
            canvas.drawRect(0, edgeShadowTop,
                    bounds.width() - 2 * inset, -radius,
                    edgePaint);
        }
        canvas.restoreToCount(saved);

        // RB
        saved = canvas.save();
        canvas.translate(bounds.right - inset, bounds.bottom - inset);
        canvas.rotate(180f);
        canvas.drawPath(path, cornerPaint);
        if (drawHorizontalEdges) {
            canvas.drawRect(0, edgeShadowTop,
                    bounds.width() - 2 * inset, -radius + blurSize,
                    edgePaint);
        }
        canvas.restoreToCount(saved);

        // LB
        saved = canvas.save();
        canvas.translate(bounds.left + inset, bounds.bottom - inset);
        canvas.rotate(270f);
        canvas.drawPath(path, cornerPaint);
        if (drawVerticalEdges) {
            canvas.drawRect(0, edgeShadowTop,
                    bounds.height() - 2 * inset, -radius,
                    edgePaint);
        }
        canvas.restoreToCount(saved);

        // RT
        saved = canvas.save();
        canvas.translate(bounds.right - inset, bounds.top + inset);
        canvas.rotate(90f);
        canvas.drawPath(path, cornerPaint);
        if (drawVerticalEdges) {
            canvas.drawRect(0, edgeShadowTop,
                    bounds.height() - 2 * inset, -radius,
                    edgePaint);
        }
        canvas.restoreToCount(saved);

        // Undoes the downward shift so the body lands on the inset bounds.
        canvas.translate(0, -shadowSize / 2);

        // draw Rect

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            canvas.drawRoundRect(bounds, radius, radius, paint);
        } else {
            if (sharedRect == null) {
                sharedRect = new RectF();
            }
            // Draw the four corner arcs, then fill the rest with rectangles.
            final float diameter = radius * 2;
            // Offsets that move the corner square between corners; radius 8 on a width of 100
            // gives adjustX 84.
            final float adjustX = bounds.width() - diameter;
            final float adjustY = bounds.height() - diameter;

            // The square moves right, down, then left, drawing a quarter-circle wedge at each
            // corner in clockwise order.
            sharedRect.set(bounds.left, bounds.top, bounds.left + radius * 2, bounds.top + radius * 2);
            canvas.drawArc(sharedRect, 180F, 90F, true, paint);
            sharedRect.offset(adjustX, 0.0F);
            canvas.drawArc(sharedRect, 270F, 90F, true, paint);
            sharedRect.offset(0.0F, adjustY);
            canvas.drawArc(sharedRect, 0.0F, 90F, true, paint);
            sharedRect.offset(-adjustX, 0.0F);
            canvas.drawArc(sharedRect, 90F, 90F, true, paint);

            // Top and bottom strips between the corners plus a full-width middle band fill what
            // the wedges leave.
            canvas.drawRect(bounds.left + radius, bounds.top,
                    bounds.right - radius, bounds.top + radius, paint);
            canvas.drawRect(bounds.left + radius, bounds.bottom - radius,
                    bounds.right - radius, bounds.bottom, paint);
            canvas.drawRect(bounds.left, bounds.top + radius,
                    bounds.right, bounds.bottom - radius, paint);
        }

    }
}
