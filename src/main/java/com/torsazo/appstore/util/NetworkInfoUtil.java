/*
 * Maps a connection to a small numeric code. It reads NetworkInfo through the injectable
 * infoCache, which must be set before getCurrentNetworkType can return anything but 0.
 */
package com.torsazo.appstore.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkInfoUtil {
	public static interface NetworkInfoCache {
		NetworkInfo getNetworkInfo(Context context);
	}

	/**
	 * Codes: 0 for null or an unlisted type; 1 for 1xRTT, EDGE, GPRS, iDEN and CDMA; 2 for the
	 * EVDO, HSPA, UMTS and eHRPD subtypes; 3 for LTE or WiMAX; 4 for Wi-Fi; 5 for other mobile
	 * subtypes; 6 for Ethernet; 7 for Bluetooth. For example, mobile HSPA gives 2.
	 */
	public static int classifyNetwork(NetworkInfo info) {
		int type = 0;

		if (null != info) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				type = 4;
			} else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
				type = 3;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					type = 1;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					type = 2;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					type = 3;
					break;
				// Any mobile subtype not listed above falls to 5, including the unknown subtype.
				default:
					type = 5;
					break;
				}
			} else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
				type = 6;
			} else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
				type = 7;
			}
		}

		return type;
	}

	public static NetworkInfoCache infoCache = null;

	public static int getCurrentNetworkType(Context context) {
		NetworkInfo info = null;
		// With no cache set, info stays null and classifyNetwork returns 0 after the log line.
		if (null != infoCache) {
			info = infoCache.getNetworkInfo(context);
		} else {
			AppLog.log("NetworkInfoCache instance is not set in NetworkInfoUtil");
		}

		return classifyNetwork(info);
	}
}
