// Stand-in for the Weibo Android SDK: sign-in is not rebuilt here; called members only.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    /**
     * All arguments are ignored.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
