/*
 * Keeps the list of views attached to a controller subclass and drives the subclass hooks. attach
 * must run on the thread AppLog.checkThread checks. It always rebuilds the view's actions, starts
 * its query and refreshes it, even when the view is already attached. Views are looked up by their
 * hash code as id.
 */
package com.torsazo.appstore.controllers;

import com.torsazo.appstore.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller that serves the views (queries) attached to it: each attached view gets its
 * actions, its data is loaded on attach, and it is shown what is already held.
 */
public abstract class QueryControllerBase<V extends QueryControllerBase.QueryItem> extends BaseController {

	public interface QueryItem<A> {
		/**
		 * Receives the actions built for this view by the controller.
		 */
		void setCallbacks(Object callbacks);

		boolean isModal();
	}

	private final List<V> queries = new ArrayList<V>();

	/**
	 * Adds the view, hands it its actions, starts its query and shows it what is already held.
	 */
	public final void attach(V view) {
		AppLog.checkThread();
		// A second attach keeps a single entry but still reruns the steps below.
		if (!queries.contains(view)) {
			queries.add(view);
		}
		// Actions are handed over before the query starts, so results arriving from the query can
		// already use them.
		view.setCallbacks(buildQueryActions(view));
		onQueryAdded(view);
		onQueryRefresh(view);
	}

	public final void detach(V view) {
		AppLog.checkThread();
		// Removing a view that is not attached changes nothing.
		queries.remove(view);
	}

	public final void resume() {
		onResume();
	}

	public final void pause() {
		onPause();
	}

	protected abstract Object buildQueryActions(V view);

	/**
	 * Starts loading the data of a newly attached view.
	 */
	protected void onQueryAdded(V view) {
	}

	/**
	 * Shows the view the data that is held for it.
	 */
	protected void onQueryRefresh(V view) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	/**
	 * A copy, so a view may attach or detach while the caller walks the list.
	 */
	protected final List<V> getQueries() {
		return new ArrayList<V>(queries);
	}

	protected final V getQuery(int queryId) {
		for (V view : queries) {
			// Two views with equal hash codes share an id, and the first one attached is returned.
			if (getQueryId(view) == queryId) {
				return view;
			}
		}
		return null;
	}

	protected final int getQueryId(V view) {
		return view.hashCode();
	}
}
