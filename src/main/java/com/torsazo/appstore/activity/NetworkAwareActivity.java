/*
 * Base activity that ties a screen to the app-wide AppListController and to network change
 * broadcasts. A connectivity receiver is registered while the activity is started, and page views
 * are reported by class name. A navigator created in onCreate is attached to the controller
 * between onResume and onPause. Incoming intents, both at creation and through onNewIntent, go to
 * the handleIntent hook for subclasses.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.network.NetworkStateReceiver;
import com.torsazo.appstore.ui.actionbar.ActionBarController;

public class NetworkAwareActivity extends BaseActivity {

    protected ActionBarController actionBar;
	private AppListController controller;
    private ActivityNavigatorCallback navigator;
    private NetworkStateReceiver connectivityReceiver = new NetworkStateReceiver();

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
        // screen is started; cached network state is cleared on each start.
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkStateReceiver.clearNetworkInfo();

        UsageTracker.startPage(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectivityReceiver);

        UsageTracker.endPage(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the application object; getController exposes it to subclasses.
        controller = ((TorsazoStoreApp) getApplication()).getUserController();

        navigator = new ActivityNavigator(this);
        handleIntent(getIntent(), getNavigator());
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, getNavigator());
    }

    /**
     * Empty hook; subclasses override it to react to the launch intent and to later intents
     * delivered by onNewIntent.
     */
    protected void handleIntent(Intent intent, ActivityNavigatorCallback navigator) {

    }

    @Override
	protected void onResume() {
		super.onResume();

        // Attach and resume here are undone by detach and pause in onPause, so the navigator stays
        // attached only while the activity is resumed.
        controller.attachNavigator(navigator);
        controller.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {

       // Detach and pause run before super.onPause, reversing the order used in onResume.
       controller.detachNavigator(navigator);
       controller.pause();

       super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after destroy; it was already detached from the controller in onPause.
        navigator = null;
    }

	public final AppListController getController() {
		return controller;
	}

    public ActivityNavigatorCallback getNavigator() {
        return navigator;
    }
}
