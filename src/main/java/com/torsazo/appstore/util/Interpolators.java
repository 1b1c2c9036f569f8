/*
 * Holds one shared fast-out-slow-in time interpolator for animations to reuse.
 */
package com.torsazo.appstore.util;

import android.animation.TimeInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;

public class Interpolators {
    public static final TimeInterpolator DEFAULT_INTERPOLATOR = new FastOutSlowInInterpolator();
}
