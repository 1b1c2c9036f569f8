/*
 * Holds one upgrade offer (version code, download URL, changelog, size, publish time) and a count
 * of how often the user has been prompted for it, and stores it in the default SharedPreferences.
 * save and load use the same fixed keys, so a loaded object reflects the last save. When nothing
 * is stored, load fills in 0 or empty strings, and isValid then reports false until a full offer
 * has been saved.
 */
package com.torsazo.appstore.module.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class UpgradeInfo {
    public int versionCode = 0;
    public String downloadUrl = null;
    public String changelog = null;
    public long fileSize = 0;
    public String publishTime = null;
    public int promptedTimes = 0;

    /**
     * Empty strings count as missing, so an object filled by load with no stored data is invalid.
     */
    public boolean isValid() {
        return (versionCode != 0 && !TextUtils.isEmpty(downloadUrl)
                && !TextUtils.isEmpty(changelog));
    }

    public void save(Context context) {
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = info.edit();
        editor.putInt("upgrade_info_version_code", versionCode);
        editor.putString("upgrade_info_changlog", changelog);
        editor.putString("upgrade_info_download_url", downloadUrl);
        editor.putLong("upgrade_file_size", fileSize);
        editor.putString("upgrade_info_time", publishTime);
        editor.putInt("upgrade_prompted_times", promptedTimes);
        editor.apply();
    }

    public boolean load(Context context) {
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(context);
        versionCode = info.getInt("upgrade_info_version_code", 0);
        downloadUrl = info.getString("upgrade_info_download_url", "");
        changelog = info.getString("upgrade_info_changlog", "");
        fileSize = info.getLong("upgrade_file_size", 0);
        publishTime = info.getString("upgrade_info_time", "");
        promptedTimes = info.getInt("upgrade_prompted_times", 0);
        // Turns literal backslash-n sequences into real line breaks, so the changelog shows on
        // separate lines in the dialog.
        changelog = changelog.replace("\\n", "\n");
        // Always true, so the return value cannot tell stored data apart from defaults.
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("  version=").append(versionCode);
        builder.append(", url=").append(downloadUrl != null ? downloadUrl : "");
        builder.append(", hint=").append(changelog != null ? changelog : "");
        builder.append(", size=").append(fileSize);
        return builder.toString();
    }

    /**
     * For versionCode 42 the name is appstore_42.apk. The download destination and the existence
     * check both use this name.
     */
    public String getApkFileName() {
        StringBuilder builder = new StringBuilder();
        builder.append("appstore_").append(versionCode).append(".apk");
        return builder.toString();
    }

}
