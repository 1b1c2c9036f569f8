package com.torsazo.appstore.controllers;

import com.torsazo.appstore.activity.ActivityNavigatorCallback;
import com.torsazo.appstore.util.Preconditions;
import com.torsazo.appstore.util.AppLog;

/**
 * A base class to provide life-cycle management for any controller.
 */
abstract class BaseController {

	private boolean started;

	private ActivityNavigatorCallback activity;

	/**
	 * Marks this controller as started and calls {@link #onStart}.
	 * 
	 * @see #stop
	 */
	public final void start() {
		// Start and stop both pass the main-thread check.
		AppLog.checkThread();
		// A second start without stop fails; onStart runs after started is set.
		Preconditions.checkState(!started, "Already inited");

		started = true;

		onStart();
	}

	protected void onStart() {

	}

	/**
	 * Calls {@link #onStop} and marks this controller as stopped.
	 * 
	 * @see #start
	 */
	public final void stop() {
		AppLog.checkThread();

		Preconditions.checkState(started, "Not inited");

		// onStop runs while still marked started; the flag clears only after it returns without
		// throwing.
		onStop();

		started = false;
	}

	protected void onStop() {
	}

	/**
	 * @return true if {@link #start} has been called and {@link #stop} has not
	 *         yet been called
	 */
	public final boolean isStarted() {
		return started;
	}

	protected void setActivity(ActivityNavigatorCallback activity) {
		this.activity = activity;
	}

	protected final ActivityNavigatorCallback getActivity() {
		return activity;
	}

}
