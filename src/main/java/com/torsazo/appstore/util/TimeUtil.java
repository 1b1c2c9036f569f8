/*
 * Formats countdown seconds as mm:ss.
 */
package com.torsazo.appstore.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * Seconds left as minutes and seconds, for example 1800 gives "30:00" and 59 gives "00:59".
     */
    public static String formatCountdown(int seconds) {
        // Negative input shows 00:00, and minutes do not wrap into hours, so 3600 gives 60:00.
        int left = Math.max(seconds, 0);
        return String.format(Locale.ROOT, "%02d:%02d", left / 60, left % 60);
    }
}
