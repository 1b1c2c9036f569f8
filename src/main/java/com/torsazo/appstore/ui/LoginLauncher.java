/*
 * Picks the login activity by AppBuildInfo.isOversea, copies in the optional extras, and starts it
 * from any kind of context.
 */
package com.torsazo.appstore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.account.oversea.home.OverseaLoginActivity;
import com.torsazo.appstore.activity.LoginActivity;

/**
 * Opens the login of this build: e-mail login on the overseas channel, phone login elsewhere.
 */
public class LoginLauncher {

    public static void launch(Context context, Bundle extras) {
        Intent intent = new Intent(context, AppBuildInfo.isOversea() ? OverseaLoginActivity.class : LoginActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as a service or
            // the application, requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
