// Stand-in for the maker's logging library LogUtil: writes to android.util.Log.
package com.torsazo.logging;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
