package com.torsazo.appstore.util;

import com.torsazo.android.common.utils.Logger;

public class AppConfig extends Logger {
	/**
	 * Process-wide flag, false until some caller sets it.
	 */
	public static boolean debugMode = false;
}
