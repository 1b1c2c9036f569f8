/*
 * Turns navigation requests made through ActivityNavigatorCallback into Android actions on the one
 * activity given to the constructor. Those actions are launching the login flow and starting the
 * profile screen.
 */
package com.torsazo.appstore.activity;

import android.app.Activity;
import android.content.Intent;

import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.LoginLauncher;

public class ActivityNavigator implements ActivityNavigatorCallback {

    Activity activity;
    NavigationManager navigationManager;

    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }

    public void setNavigationManager(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showLogin() {
        // Login is started through LoginLauncher with the held activity as its context; the second
        // argument is passed as null.
        LoginLauncher.launch(activity, null);
    }

    @Override
    public void openProfile() {
        // Explicit intent naming ProfileEntryActivity, started from the activity given to the
        // constructor.
        Intent intent = new Intent(activity, ProfileEntryActivity.class);
        activity.startActivity(intent);
    }

}
