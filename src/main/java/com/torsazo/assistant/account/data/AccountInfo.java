/*
 * A plain holder for the host app's package name and version, all kept as strings. It has setters
 * only and is a different class from the info package's AccountInfo.
 */
package com.torsazo.assistant.account.data;

/**
 * The host app's package and version, handed to the account library at start.
 */
public class AccountInfo {
    private String packageName;
    private String versionCode;
    private String versionName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
