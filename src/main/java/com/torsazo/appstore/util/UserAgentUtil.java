/*
 * Obtains the platform's WebView user-agent string, caching the first result in a static field,
 * and separately reports whether any network is connected or connecting. buildUserAgent picks a
 * strategy by API level. From API 17 on it uses the public default-user-agent call. API 16 uses
 * reflection on the classic WebView settings classes. Older levels use reflection on the
 * WebSettings constructor. Both reflection paths fall back to building a WebView.
 */
package com.torsazo.appstore.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public class UserAgentUtil {
	private static String cachedUserAgent = null;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != manager) {
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if (null != infos) {
				for (int index = 0; index < infos.length; index++) {
					// Unlike NetworkStateReceiver, a CONNECTING network also counts here.
					if (infos[index].getState() == NetworkInfo.State.CONNECTED
							|| infos[index].getState() == NetworkInfo.State.CONNECTING) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static String getUserAgent(Context context) {
		// The cache is null until a build succeeds. A build that throws leaves it null, returns
		// null and is tried again on the next call.
		if (cachedUserAgent instanceof String) {
			return cachedUserAgent;
		} else {
			try {
				cachedUserAgent = buildUserAgent(context);
			} catch (Throwable e) {
			}
			return cachedUserAgent;
		}
	}

	public static String buildUserAgent(Context context) {
		String agent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			agent = UserAgentHelper.getDefaultUserAgent(context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			agent = UserAgentHelper.getClassicUserAgent(context);
		} else {
			try {
				Constructor<WebSettings> constructor = WebSettings.class
						.getDeclaredConstructor(new Class[] { Context.class, WebView.class });
				// The hidden constructor is made accessible for this one call only and restored in
				// finally. Any reflection failure falls through to creating a real WebView.
				constructor.setAccessible(true);
				try {
					WebSettings settings = constructor.newInstance(context, null);
					agent = settings.getUserAgentString();
				} finally {
					constructor.setAccessible(false);
				}
			} catch (Exception e) {
				agent = (new WebView(context)).getSettings().getUserAgentString();
			}
		}
		return agent;
	}

	/**
	 * Holds calls to APIs newer than the minimum, with the lint check suppressed. Callers choose a
	 * method by SDK level.
	 */
	@SuppressLint("NewApi")
	private static class UserAgentHelper {

		static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}

		static String getClassicUserAgent(Context context) {
			String agent;
			try {
				// The classic classes are looked up by name because they are not in the public
				// SDK. The WebView argument is passed as null.
				Class<?> webSettingsClassicClass = Class
						.forName("android.webkit.WebSettingsClassic");
				Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
				Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(
						new Class[] { Context.class, webViewClassicClass });
				constructor.setAccessible(true);
				try {
					WebSettings settings = (WebSettings) constructor.newInstance(context, null);
					agent = settings.getUserAgentString();
				} finally {
					constructor.setAccessible(false);
				}
			} catch (Exception e) {
				agent = (new WebView(context)).getSettings().getUserAgentString();
			}
			return agent;
		}
	}
}
