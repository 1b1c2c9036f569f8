/*
 * Receives logout broadcasts and, for the single third-party logout action, clears the Facebook
 * login session. Every action that arrives is logged first, whatever it is.
 */
package com.torsazo.appstore.account.oversea.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.torsazo.appstore.util.AppLog;

/**
 * A Broadcast receiver for Logout.
 * Actually it's just used for logout of facebook
 */

public class LogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("logout action:" + intent.getAction());
        // Any other action is only logged.
        if ("android.intent.third.logout".equals(intent.getAction())) {
            logoutFacebook(context);
        }
    }

    private void logoutFacebook(Context context) {
        // The SDK is initialised with this context before LoginManager is used, so the logout does
        // not depend on other code having done it.
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();
        AppLog.log("facebook logout");
    }
}
