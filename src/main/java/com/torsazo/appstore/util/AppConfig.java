package com.torsazo.appstore.util;

import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.R;

public class AppConfig extends Logger {
	/**
	 * Process-wide flag, false until some caller sets it.
	 */
	public static boolean debugMode = false;

	/**
	 * This device's id, sent with each login. The application sets it at start.
	 */
	public static String deviceId;

	/**
	 * Whether the sign-up screen hides its QQ, WeChat and Weibo row (resource hide_third_party).
	 */
	public static boolean isHideThirdParty(Context context) {
		return context.getResources().getBoolean(R.bool.hide_third_party);
	}
}
