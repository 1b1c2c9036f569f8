// Stand-in for the maker's common library Logger (not served here): static log calls written to
// android.util.Log. The message is a format string only when arguments follow it.
package com.torsazo.android.common.utils;

import android.util.Log;

public class Logger {
    private static boolean debugEnabled = true;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.d(tag, format(message, args));
        }
    }

    public static void log(String tag, String message, Object... args) {
        debug(tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0 || message == null) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
