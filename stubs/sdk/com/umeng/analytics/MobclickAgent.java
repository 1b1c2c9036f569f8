// Stand-in for the Umeng analytics SDK's MobclickAgent (the real SDK is not served here).
// Plain stand-in: it only writes each call to the log; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause");
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}
