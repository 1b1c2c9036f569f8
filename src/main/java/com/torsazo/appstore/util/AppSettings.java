/*
 * Caches user settings and notification keys in one shared instance backed by the app's default
 * SharedPreferences. Each value sits in a boxed field that stays null until its getter first reads
 * it from preferences. Setters write with apply and update the field at once, so a read right
 * after a set sees the new value. The notify keys store a hash of a list of apps, so a caller can
 * tell whether a newly fetched update list differs from the one it last announced.
 */
package com.torsazo.appstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torsazo.appstore.entity.WatchApp;

import java.util.List;

public class AppSettings {

    /**
     * Created once by getInstance and kept for the process; only the context passed on that first
     * call is used.
     */
    private static AppSettings instance;

    private SharedPreferences prefs;

    /**
     * Null means the value has not been read from preferences yet.
     */
    private Boolean checkTicwearVersion;
    private Boolean wifiAutoUpdate;
    private Boolean deleteApkWhenInstalled;
    private Boolean enableUpdateNotify;
    private Integer appUpdateNotifyKey;
    private Integer ticwearVersionNotifyKey;
    private String msVersion;

    private Boolean systemTipDialogShow;
    private Boolean systemSwitchDialogShow;

    /**
     * The outer test skips the lock once the instance exists; the inner test stops two threads
     * that both saw null from building two instances.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }
        return instance;
    }

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads each cached setting once so later getters return from memory; the returned values are
     * discarded.
     */
    public void loadAll() {
        isCheckTicwearVersion();
        isWifiAutoUpdate();
        isDeleteApkWhenInstalled();
        isEnableUpdateNotify();
        getAppUpdateNotifyKey();
        getTicwearVersionNotifyKey();
        getMsVersion();
        isSystemTipDialogShow();
    }

    // check ticwear version
    public void setCheckTicwearVersion(boolean checkTicwearVersion) {
        // apply writes to disk in the background; the field is set afterwards, so getters return
        // the new value without waiting for the write.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("check_ticwear_version", checkTicwearVersion);
        editor.apply();
        this.checkTicwearVersion = checkTicwearVersion;
    }

    public boolean isCheckTicwearVersion() {
        if (checkTicwearVersion == null) {
            // The default true holds until a value has been stored; the other boolean settings
            // follow the same pattern.
            checkTicwearVersion = prefs.getBoolean("check_ticwear_version", true);
        }
        return checkTicwearVersion;
    }

    // auto update over wifi
    public void setWifiAutoUpdate(boolean autoUpdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("wifi_auto_update", autoUpdate);
        editor.apply();
        this.wifiAutoUpdate = autoUpdate;
    }

    public boolean isWifiAutoUpdate() {
        if (wifiAutoUpdate == null) {
            wifiAutoUpdate = prefs.getBoolean("wifi_auto_update", true);
        }
        return wifiAutoUpdate;
    }

    // auto delete apk when installed
    public void setDeleteApkWhenInstalled(boolean deleteApkWhenInstalled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("delete_apk_when_installed", deleteApkWhenInstalled);
        editor.apply();
        this.deleteApkWhenInstalled = deleteApkWhenInstalled;
    }

    public boolean isDeleteApkWhenInstalled() {
        if (deleteApkWhenInstalled == null) {
            deleteApkWhenInstalled = prefs.getBoolean("delete_apk_when_installed", true);
        }
        return deleteApkWhenInstalled;
    }

    // enable update notify
    public void setEnableUpdateNotify(boolean enableUpdateNotify) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_update_notify", enableUpdateNotify);
        editor.apply();
        this.enableUpdateNotify = enableUpdateNotify;
    }

    public boolean isEnableUpdateNotify() {
        if (enableUpdateNotify == null) {
            enableUpdateNotify = prefs.getBoolean("enable_update_notify", true);
        }
        return enableUpdateNotify;
    }

    // setting for publish update notify
    public boolean hasAppUpdateChanged(List<WatchApp> appUpdateList) {
        // Compares the list's hash with the one saved by setAppUpdateNotifyHash; with nothing
        // saved the key is 0, which an empty list also hashes to, so an empty list then reads as
        // unchanged.
        return getAppUpdateNotifyKey() != computeAppListHash(appUpdateList);
    }

    private int getAppUpdateNotifyKey() {
        if (appUpdateNotifyKey == null) {
            appUpdateNotifyKey = prefs.getInt("app_update_notify_key", 0);
        }
        return appUpdateNotifyKey;
    }

    /**
     * Sums the hashCode of each app's package name, so order does not matter and overflow just
     * wraps: "a" and "b" give 97 + 98 = 195 in either order. A name listed twice adds twice, and
     * an entry with no name adds nothing.
     */
    private int computeAppListHash(List<WatchApp> appList) {
        int hash = 0;
        for (WatchApp app : appList) {
            String packageName = app.packageName;
            // Falls back to the name in appInfo when the app's own packageName field is empty.
            if (TextUtils.isEmpty(packageName)) {
                packageName = app.appInfo.getPackageName();
            }
            if (!TextUtils.isEmpty(packageName)) {
                hash += packageName.hashCode();
            }
        }
        return hash;
    }

    /**
     * Call after announcing the list, so hasAppUpdateChanged stays false until the set of package
     * names changes.
     */
    public void setAppUpdateNotifyHash(List<WatchApp> appUpdateList) {
        int latestHash = computeAppListHash(appUpdateList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("app_update_notify_key", latestHash);
        editor.apply();
        appUpdateNotifyKey = latestHash;
    }

    // setting for ticwear version
    public boolean hasTicwearVersionChanged(List<WatchApp> ticwearVersionUpdateList) {
        // Same scheme as the app update key, under its own preference key so the two lists are
        // tracked separately.
        return getTicwearVersionNotifyKey() != computeAppListHash(ticwearVersionUpdateList);
    }

    private int getTicwearVersionNotifyKey() {
        if (ticwearVersionNotifyKey == null) {
            ticwearVersionNotifyKey = prefs.getInt("app_ticwear_version_notify_key", 0);
        }
        return ticwearVersionNotifyKey;
    }

    public void setTicwearVersionNotifyHash(List<WatchApp> ticwearVersionUpdateList) {
        int latestVersion = computeAppListHash(ticwearVersionUpdateList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("app_ticwear_version_notify_key", latestVersion);
        editor.apply();
        ticwearVersionNotifyKey = latestVersion;
    }

    // setting for ms version
    public void setMsVersion(String msVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ms_version", msVersion);
        editor.apply();
        this.msVersion = msVersion;
    }

    public boolean hasMsVersion() {
        // A stored empty string and an unset value both count as absent.
        return !TextUtils.isEmpty(getMsVersion());
    }

    public String getMsVersion() {
        if (msVersion == null) {
            // Defaults to an empty string, so after the first read the cache is non-null even when
            // nothing is stored.
            msVersion = prefs.getString("ms_version", "");
        }
        return msVersion;
    }

    // setting for system tip dialog show
    public void setSystemTipDialogShow(boolean systemTipDialogShow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("system_tip_dialog_show", systemTipDialogShow);
        editor.apply();
        this.systemTipDialogShow = systemTipDialogShow;
    }

    public boolean isSystemTipDialogShow() {
        if (systemTipDialogShow == null) {
            systemTipDialogShow = prefs.getBoolean("system_tip_dialog_show", true);
        }
        return systemTipDialogShow;
    }

    // setting for system switch dialog show
    public void setSystemSwitchDialogShow(boolean systemSwitchDialogShow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("system_switch_dialog_show", systemSwitchDialogShow);
        editor.apply();
        this.systemSwitchDialogShow = systemSwitchDialogShow;
    }

    public boolean isSystemSwitchDialogShow() {
        if (systemSwitchDialogShow == null) {
            systemSwitchDialogShow = prefs.getBoolean("system_switch_dialog_show", true);
        }
        return systemSwitchDialogShow;
    }
}
