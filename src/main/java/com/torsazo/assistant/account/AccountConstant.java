/*
 * Process-wide static settings set by the host app. Every field stays null until its setter runs,
 * and only the WeChat app id can be read back in this class.
 */
package com.torsazo.assistant.account;

import com.torsazo.assistant.account.data.AccountInfo;

/**
 * Settings the host app gives the account library at start.
 */
public class AccountConstant {
    private static String packageName;
    private static AccountInfo accountInfo;
    private static String wechatAppId;
    private static String wechatAppSecret;

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static void setAccountInfo(AccountInfo info) {
        accountInfo = info;
    }

    public static void setWechatKeys(String appId, String appSecret) {
        wechatAppId = appId;
        wechatAppSecret = appSecret;
    }

    public static String getWechatAppId() {
        return wechatAppId;
    }
}
