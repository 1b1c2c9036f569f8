/*
 * Static logging under one tag. Plain messages go out at debug level. Condition checks log at
 * error level with a stack trace only when the condition is false, and then return normally.
 */
package com.torsazo.appstore.util;

import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志与断言：条件不成立时记下错误和调用栈，不中断程序
 */
public final class AppLog {
    private static final String TAG = "AppStore";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(boolean condition) {
        // An empty message, so only the trace is logged.
        log(condition, "");
    }

    public static void log(boolean condition, String message) {
        if (!condition) {
            // A fresh Throwable records where the failed check was called from.
            Log.e(TAG, message + "\n" + getStackTrace(new Throwable()));
        }
    }

    public static void log(boolean condition, Throwable t) {
        if (!condition) {
            // The given throwable's own trace is logged, with no message.
            Log.e(TAG, getStackTrace(t));
        }
    }

    public static void check(boolean condition) {
        log(condition);
    }

    public static void check(boolean condition, Throwable t) {
        log(condition, t);
    }

    public static void assertTrue(boolean condition, String message) {
        log(condition, message);
    }

    /**
     * 只允许在主线程调用
     */
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Unlike the checks above, this one throws, and it names the thread it was called on.
            throw new IllegalStateException("must be called on the main thread, not " + Thread.currentThread().getName());
        }
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
