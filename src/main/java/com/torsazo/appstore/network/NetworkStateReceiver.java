package com.torsazo.appstore.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class to provide current {@link NetworkInfo}. The class caches the
 * active {@link NetworkInfo} locally and refreshes it on every broadcast it
 * receives. This allows any clients of this class to obtain the current
 * active {@link NetworkInfo}.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Guards the shared networkInfo cache; every read and write of it happens while holding this
     * lock.
     */
    private static final Object lock = new Object();
    private static NetworkInfo networkInfo;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The cache is refreshed on every broadcast, whatever the intent's action.
        refreshNetworkInfo(context);
    }

    /**
     * Retrieve the current {@link NetworkInfo}. If this is not available,
     * fetch it first.
     * 
     * @param context
     *            the context
     * @return the current {@link NetworkInfo}
     */
    public static NetworkInfo getNetworkInfo(final Context context) {
        final NetworkInfo result;
        synchronized (lock) {
            // Null means never fetched or cleared. It also means no active network, because
            // getActiveNetworkInfo returns null then, so each call re-queries while offline.
            if (networkInfo == null) {
                refreshNetworkInfo(context);
            }
            result = networkInfo;
        }
        return result;
    }

    /**
     * Clear the current {@link NetworkInfo}
     */
    public static void clearNetworkInfo() {
        synchronized (lock) {
            // The next getNetworkInfo call re-queries the ConnectivityManager.
            networkInfo = null;
        }
    }

    private static void refreshNetworkInfo(final Context context) {
        // Java monitors are reentrant, so calling this from getNetworkInfo while it already holds
        // the lock cannot deadlock.
        synchronized (lock) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
    }
}
