/*
 * Base activity that links each screen to the app-wide ActivityController and to connectivity
 * broadcasts. onCreate gets the controller from the application object, builds a
 * DefaultActivityRouter for this activity and passes the launch intent to handleIntent.
 * onNewIntent does the same for intents that arrive later. The router is registered with the
 * controller only from onResume to onPause. The connectivity receiver is registered from onStart
 * to onStop.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.activity.base.LifecycleActivity;
import com.torsazo.appstore.receiver.ConnectivityReceiver;
import com.torsazo.appstore.controllers.ActivityController;
import com.torsazo.appstore.ui.actionbar.ActionBarHelper;

public class AppBaseActivity extends LifecycleActivity {

	private ActivityController controller;
	private ActivityRouter listener;
	protected ActionBarHelper actionBar;
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	protected void onStart() {
		super.onStart();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// A check is requested right after registering, so the screen does not wait for the next
		// connectivity broadcast.
		ConnectivityReceiver.checkConnectivity();
	}

	protected void onStop() {
		super.onStop();
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = ((TorsazoStoreApp) getApplication()).getActivityController();
		listener = new DefaultActivityRouter(this);
		// Runs after controller and listener are set, so an overriding handleIntent receives a
		// non-null router.
		handleIntent(getIntent(), getListener());
	}

	@Override
	public void setContentView(final int layoutResId) {
		super.setContentView(layoutResId);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent, getListener());
	}

	/**
	 * Empty hook that subclasses override; it receives both the launch intent and any intent
	 * delivered through onNewIntent.
	 */
	protected void handleIntent(final Intent intent, final ActivityRouter listener) {
	};


	@Override
	protected void onResume() {
		super.onResume();
		controller.addRouter(listener);
		controller.resume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause, mirroring onResume, which adds it after super.
		controller.removeRouter(listener);
		controller.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, getListener returns null.
		listener = null;
	}

	public final ActivityController getController() {
		return controller;
	}

	public ActivityRouter getListener() {
		return listener;
	}
}
