/*
 * Picks how card views get their rounded background and shadow, and exposes that choice as
 * shadowApplier. On API 21 and above, the view gets a RoundRectDrawable plus platform elevation.
 * Below that, a ShadowDrawable paints the shadow itself. Both paths read the same
 * PlayCardViewGroup attributes: index 0 is the color list, 1 the radius, 2 the elevation and 3 the
 * inset. The newer path also reads index 4 for outline clipping.
 */
package com.torsazo.appstore.ui.cardshadow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.appstore.R;

public final class CardShadow {
    public static ShadowApplier shadowApplier;

    static {
        // Chosen once, when the class is first loaded.
        final int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            shadowApplier = new LollipopShadowApplier();
        } else {
            shadowApplier = new LegacyShadowApplier();
        }
    }

    /**
     * Uses a platform elevation and outline clipping instead of a drawn shadow.
     */
    private static class LollipopShadowApplier extends LegacyShadowApplier {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void apply(View view, Context context, AttributeSet attrs, int defStyleAttr) {
            final TypedArray attributes = getAttributes(context, attrs, defStyleAttr);

            ColorStateList colorStateList = attributes.getColorStateList(0);
            // The platform draws the shadow from the elevation, so this drawable only fills the
            // rounded shape and supplies the outline for clipping.
            BaseShadowDrawable drawable = new RoundRectDrawable(colorStateList,
                    getRadius(attributes), getInset(attributes));

            view.setClipToOutline(true);

            view.setElevation(getElevation(attributes));
            view.setBackground(drawable);
            // Final clipping setting comes from attribute 4, which defaults to true when absent.
            view.setClipToOutline(attributes.getBoolean(4, true));
            // Each apply obtains its own TypedArray and recycles it after the last read.
            attributes.recycle();
        }
    }

    private static class LegacyShadowApplier implements ShadowApplier {
        @Override
        public void apply(View view, Context context, AttributeSet attrs, int defStyleAttr) {
            final TypedArray attributes = getAttributes(context, attrs, defStyleAttr);

            ColorStateList colorStateList = attributes.getColorStateList(0);

            // Here the elevation becomes the painted shadow size, since no platform shadow is
            // available.
            BaseShadowDrawable drawable = new ShadowDrawable(context.getResources(), colorStateList,
                    getRadius(attributes), getElevation(attributes), getInset(attributes));
            view.setBackgroundDrawable(drawable);
            attributes.recycle();
        }

        protected static TypedArray getAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
            return context.obtainStyledAttributes(attrs, R.styleable.PlayCardViewGroup, defStyleAttr, 0);
        }

        protected static float getRadius(TypedArray attributes) {
            return attributes.getDimension(1, 0);
        }

        protected static float getElevation(TypedArray attributes) {
            return attributes.getDimension(2, 0);
        }

        /**
         * Inset is read as whole pixels, while radius and elevation keep fractional values.
         */
        protected static int getInset(TypedArray attributes) {
            return attributes.getDimensionPixelSize(3, 0);
        }
    }

    /**
     * Applier whose apply leaves the view untouched.
     */
    public static final ShadowApplier NO_OP = new ShadowApplier() {
        @Override
        public void apply(View view, Context context, AttributeSet attrs, int defStyleAttr) {

        }
    };

}
