/*
 * Maps an AppInfo to the WatchApp that the AppListManager holds for its package name. It creates
 * and stores a new one when none exists, and otherwise updates the existing entry in place.
 */
package com.torsazo.appstore.convert;

import android.text.TextUtils;

import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;

public class AppEntityConverter extends Converter<AppInfo, WatchApp> {

	public AppEntityConverter(AppListManager appState) {
		super(appState);
	}

	@Override
	public WatchApp convert(AppInfo from) {
		WatchApp to = findByKey(from.getPackageName());
		if (to == null) {
			to = new WatchApp(from);
			store(to);
		} else {
			AppInfo app = to.appInfo;
			if (app != null) {
				// The incoming AppInfo calls mergeFrom with the one it replaces, before taking its
				// place.
				from.mergeFrom(app);
			}
			to.appInfo = from;
			// Only applies when a version name was recorded. For example, a stored code of 3 and
			// an incoming code of 5 sets loadState to 4.
			if (!TextUtils.isEmpty(to.versionName)
					&& to.appInfo.getVersionCode() > to.versionCode) {
				to.loadState = 4;
			}
		}
		return to;
	}

	WatchApp findByKey(String packageName) {
		return appState.findAppByName(packageName);
	}

	void store(WatchApp to) {
		appState.putApp(to);
	}

}
