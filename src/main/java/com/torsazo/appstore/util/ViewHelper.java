/*
 * Small helpers for views: they convert dp to pixels, append a size suffix to image URLs, and
 * restyle text views from the app's color and drawable resources.
 */
package com.torsazo.appstore.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;

public class ViewHelper {

    private static int cachedWidth = -1;
    private static int cachedHeight = -1;
    private static int cachedPadding = -1;
    private static int cachedMargin = -1;

    private static final Paint fillPaint = new Paint();
    private static final Paint strokePaint = new Paint();
    private static final Paint textPaint = new Paint();
    private static final Paint linePaint = new Paint();
    private static final Rect clipRect = new Rect();
    private static final Canvas antiAliasCanvas = new Canvas();

    static {
        // PaintFlagsDrawFilter clears the bits in its first argument and sets those in its second,
        // so drawing through this canvas drops dithering and turns on bitmap filtering.
        antiAliasCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    static int[] colorPalette = new int[]{Color.RED, Color.GREEN, Color.BLUE};

    static int colorIndex = 0;

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density and the cast truncates: 10dp at density
        // 1.5 gives 15, and 1dp at 2.75 gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
            .getResources().getDisplayMetrics());
    }

    public static String buildSizedImageUrl(String source, int width, int height) {
        if (!TextUtils.isEmpty(source)) {
            StringBuilder sb = new StringBuilder();

            sb.append(source).append("@").append(width).append("w").append("_").append(height)
                    .append("h").append(".src");
            return sb.toString();
        }
        // A null or empty source comes back unchanged, with no suffix.
        return source;
    }

    public static void setButtonEnabled(Context context, TextView view, boolean enabled) {
        // The enabled state, text color and background change together, so the button's look
        // always matches whether it accepts clicks.
        if (enabled) {
            view.setEnabled(true);
            view.setTextColor(context.getResources().getColor(R.color.text_enable));
            view.setBackgroundResource(R.drawable.btn_enable_bg);
        } else {
            view.setEnabled(false);
            view.setTextColor(context.getResources().getColor(R.color.text_disable));
            view.setBackgroundResource(R.drawable.btn_disable_bg);
        }

    }

    public static void applyCenterRipple(Context context, TextView view) {
        RippleDrawableCompBat.createCenterRipple(view, context.getResources()
            .getColor(R.color.ripple_drawable_front), context.getResources()
            .getColor(R.color.ripple_drawable_bg), 0f);
    }
}
