/*
 * Parses colour text from the server, falling back to white, and darkens a colour in HSV space.
 */
package com.torsazo.appstore.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colours sent by the server as text, e.g. "#ff8800" or "ff8800".
 */
public class ColorUtils {

    /**
     * Unparsable or missing text gives white.
     */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.WHITE;
        }
        String text = color.trim();
        try {
            // A missing '#' is added, so "ff8800" parses; a colour name such as "red" becomes
            // "#red" and falls back to white.
            return Color.parseColor(text.startsWith("#") ? text : "#" + text);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    /**
     * A slightly darker shade of the colour, for dividers drawn on it.
     */
    public static int deriveColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The value is cut by a tenth, so a value of 1.0 becomes 0.9, while hue, saturation and
        // alpha stay the same.
        hsv[2] *= 0.9f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
