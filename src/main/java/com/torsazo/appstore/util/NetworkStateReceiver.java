/*
 * Listens for connectivity broadcasts and keeps static snapshots of the network state: connected,
 * Wi-Fi, generation, quality, type and name. register installs the single shared receiver once and
 * refreshes the snapshot straight away. Each broadcast re-reads the state on a pool thread. When
 * the connected or Wi-Fi flag changed, it posts a message so that StateView observers of
 * OBSERVER_APP can show the new state. The fields are volatile because pool threads write them
 * while the getters may read them from other threads.
 */
package com.torsazo.appstore.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.StateView;

/**
 * 网络状态广播接收器，根据网络状态发送消息至消息系统,并缓存网络状态.
 * 
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Indexed by the generation column of generationTable, or by the fallback value 2. Indexes 2
	 * and 3 both name 3G.
	 */
	private static final String[] generationNames = { "UNKNOWN", "2G", "3G", "3G" };

	/**
	 * Indexed by mobile subtype number. Each row holds a generation, which is an index into
	 * generationNames, and a quality. A subtype at or past the table's length takes the fallback
	 * branch in refreshNetworkState.
	 */
	private static final int[][] generationTable = {
			// generation, quality
			{ 0, 0 }, { 1, 2 }, { 1, 1 },
			{ 2, 2 }, { 1, 3 }, { 2, 3 },
			{ 2, 3 }, { 0, 0 }, { 2, 2 },
			{ 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 2, 3 }, { 2, 0 },
			{ 0, 0 }, { 0, 0 } };

	/**
	 * Set only after registerReceiver succeeds, so a failed registration is tried again on the
	 * next register call.
	 */
	private static boolean registered = false;

	private static NetworkStateReceiver receiver = new NetworkStateReceiver();

	// 网络状态
	private static volatile boolean connected = false;

	private static volatile boolean wifiConnected = false;

	private static volatile int networkGeneration = 0;

	private static volatile int networkQuality = 0;

	private static volatile String networkType = "UNKNOWN";

	private static volatile String networkName = "None";

	public static void register(Context context) {
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			try {
				context.registerReceiver(receiver, filter);
				registered = true;
			} catch (Exception e) {
				AppLog.log(false, e);
			}
			// The snapshot is refreshed even when registration failed, so the getters reflect the
			// state at this call.
			refreshNetworkState(context);
		}
	}

	/**
	 * 网络是否连通.
	 */
	public static boolean isConnected() {
		return connected;
	}

	/**
	 * WIFI网络是否连接.
	 */
	public static boolean isWifiConnected() {
		return isConnected() && wifiConnected;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		ThreadPool.execute(ThreadPool.JobType.NORMAL, new Runnable() {
			@Override
			public void run() {
				// The old flags are captured before the refresh so the change test compares before
				// and after.
				boolean wasConnected = connected;
				boolean wasWifiConnected = wifiConnected;

				refreshNetworkState(context);

				// Only connected or Wi-Fi changes are announced. A switch between mobile
				// generations updates the fields without sending a message.
				if (wasConnected != connected || wasWifiConnected != wifiConnected) {
					MessageManager.getInstance().post(
							MessageID.OBSERVER_APP, new MessageManager.MessageObserver<StateView>() {
								@Override
								public void onMessage() {
									// Reads the static flags when the message is delivered, not
									// the values captured at posting time.
									observer.showState(connected,
											wifiConnected);
								}
							});
				}
			}
		});
	}

	public static void refreshNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != manager) {
			NetworkInfo[] infos = null;
			try {
				infos = manager.getAllNetworkInfo();
			} catch (Exception e) {
				AppLog.log(false, e);
			}

			// If getAllNetworkInfo failed, the previous snapshot stays unchanged. Otherwise both
			// flags are cleared and set again from the first connected entry.
			if (null != infos) {
				connected = false;
				wifiConnected = false;
				for (int index = 0; index < infos.length; index++) {
					// The loop stops at the first connected network of any type. For mobile, the
					// network's extra info replaces the type name.
					if (infos[index].isConnected()) {
						connected = true;
						networkName = infos[index].getTypeName();
						if (infos[index].getType() == ConnectivityManager.TYPE_WIFI) {
							wifiConnected = true;
							networkType = "WIFI";
							break;
						} else if (infos[index].getType() == ConnectivityManager.TYPE_MOBILE) {
							int subType = infos[index].getSubtype();
							// For example, subtype 3 gives row {2, 2}: generation 2, quality 2 and
							// type "3G". A subtype beyond the table sets generation 2, keeps the
							// previous quality and keeps the type name as networkName.
							if (subType < generationTable.length) {
								networkName = infos[index].getExtraInfo();
								networkGeneration = generationTable[subType][0];
								networkQuality = generationTable[subType][1];
								networkType = generationNames[networkGeneration];
							} else {
								networkGeneration = 2;
								networkType = "3G";
							}
						} else {
							networkType = "UNKNOWN";
						}
						break;
					}
				}
			}
		}
	}
}
