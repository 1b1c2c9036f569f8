/*
 * Reads this app's package metadata into static fields and compares the running version code with
 * the one saved on first run, so other code can check channel, version and install state without a
 * Context. init must run before those fields are read; until then they stay null or false. The
 * overseas checks read either the stored channel, the wear version kept in AppSettings, or a
 * boolean meta-data flag of a companion package.
 */
package com.torsazo.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torsazo.appstore.util.AppSettings;

public final class AppBuildInfo {
  /**
   * Comes from the UMENG_CHANNEL meta-data entry and stays null when that entry is absent, which
   * makes isOversea return false.
   */
  public static String channel;
  public static String packageName;
  public static String versionCode;
  public static String versionName;
  public static boolean isFirstInstall;
  public static boolean isVersionChanged;
  /**
   * Set when the class is first loaded, not when init runs.
   */
  public static long launchTime = System.currentTimeMillis();
  private static boolean initialized = false;

  public static String appFlavor;

  /**
   * Uses this app's own PackageInfo, fetched with GET_META_DATA so the channel entry is present.
   * recordInstallVersion compares against versionCode, so it has to run after that field is
   * filled.
   */
  public static void init(Context context) {
    if (!initialized) {
      PackageInfo packageInfo = null;
      try {
        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      Object umengChannel = packageInfo.applicationInfo.metaData.get("UMENG_CHANNEL");
      if (umengChannel != null) {
        channel = umengChannel.toString();
      }
      packageName = packageInfo.packageName;
      versionCode = String.valueOf(packageInfo.versionCode);
      versionName = packageInfo.versionName;
      recordInstallVersion(context);
    }
  }

  public static boolean isOverseaWear(Context context) {
    // True only for this exact stored value; a null stored version gives false because the literal
    // is the receiver.
    return "wear_version_oversea".equals(AppSettings.getInstance(context).getMsVersion());
  }

  public static boolean isOversea() {
    // TextUtils.equals gives false for a null channel against this literal, so an unset channel
    // means not overseas.
    return TextUtils.equals("oversea", channel);
  }

  /**
   * Tries com.torsazo.companion first, and falls back to com.torsazo.companion.global only if the
   * first is not installed. Returns false if neither is installed or is_oversea is absent.
   */
  public static boolean isOverseaCompanion(Context context) {
    Bundle metaData = null;
    boolean isOverseaCompanion = false;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.torsazo.companion", PackageManager.GET_META_DATA);
      if ((packageInfo != null) && (packageInfo.applicationInfo != null)) {
        metaData = packageInfo.applicationInfo.metaData;
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.torsazo.companion.global", PackageManager.GET_META_DATA);
        if ((packageInfo != null) && (packageInfo.applicationInfo != null)) {
          metaData = packageInfo.applicationInfo.metaData;
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    if (metaData != null) {
      isOverseaCompanion = metaData.getBoolean("is_oversea");
    }
    return isOverseaCompanion;
  }

  /**
   * Stores the version code seen on the first run and writes it only while no value is stored, so
   * later runs compare against that first value. Example: stored "12" while running "13" gives
   * isFirstInstall false and isVersionChanged true; running "12" again gives both false.
   */
  private static void recordInstallVersion(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String installVer = sharedPreferences.getString("key_app_first_inst_ver", null);
    // An empty stored string counts as missing, so it is written again and treated as a first
    // install.
    if (TextUtils.isEmpty(installVer)) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("key_app_first_inst_ver", versionCode);
      // apply writes asynchronously and exists from API 9; older releases fall back to the
      // blocking commit.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      } else {
        editor.commit();
      }
      isFirstInstall = true;
      isVersionChanged = false;
    } else {
      isFirstInstall = false;
      if (installVer.equals(versionCode)) {
        isVersionChanged = false;
      } else {
        isVersionChanged = true;
      }
    }
  }
}
