/*
 * Checks, requests and decodes runtime permissions, with requestPermissions and
 * toPermissionResults tied together by request code 23.
 */
package com.torsazo.appstore.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Get permissions and check permissions
 */
public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    protected PermissionUtils() {
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission; an empty array yields true.
     */
    public static boolean hasAllPermissions(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions) {
        // Fixed request code 23; the activity's result callback should pass its arguments to
        // toPermissionResults, which accepts only this code.
        ActivityCompat.requestPermissions(activity, permissions, 23);
    }

    public static Map<String, Boolean> toPermissionResults(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Stays null for any other request code, so callers must check for null.
        Map<String, Boolean> results = null;
        if (requestCode == 23) {
            results = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                // Indexes grantResults in step with permissions, so it must be at least as long; a
                // repeated permission keeps its last result.
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        return results;
    }
}
