// Stand-in for the maker's common library FlavorUtil (not served here): the flavor is the app's
// UMENG_CHANNEL meta-data, or "" without one.
package com.torsazo.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class FlavorUtil {
    public static String getFlavor(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return info.metaData.get("UMENG_CHANNEL").toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }
}
