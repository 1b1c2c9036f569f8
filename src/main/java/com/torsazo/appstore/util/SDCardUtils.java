/*
 * Tracks whether external storage is mounted. register reads the state once and listens for media
 * mount and unmount broadcasts. The receiver re-reads the state and, only when it changed,
 * notifies OBSERVER_APP observers through MessageManager, while isMounted returns the cached flag.
 */
package com.torsazo.appstore.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.StateView;

public class SDCardUtils {
    /**
     * Volatile because the receiver writes it on the main thread while isMounted may be called
     * from any thread.
     */
    private static volatile boolean mounted;

    private static BroadcastReceiver storageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isTriggerNecessary = false;

            // update mounted flag
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                boolean currentlyMounted = mounted;
                // Only these two actions re-query the state; for any other action currentlyMounted
                // equals mounted, so nothing is posted.
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    try {
                        currentlyMounted = Environment.MEDIA_MOUNTED.equals(
                                Environment.getExternalStorageState());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed query counts as unmounted.
                        currentlyMounted = false;
                    }
                }
                // Posts only on a real change, so repeated broadcasts with the same state stay
                // silent.
                if (currentlyMounted != mounted) {
                    isTriggerNecessary = true;
                    mounted = currentlyMounted;
                }
            }

            if (isTriggerNecessary) {
                MessageManager.getInstance().post(MessageID.OBSERVER_APP, new MessageManager.MessageObserver<StateView>() {
                    @Override
                    public void onMessage() {
                        // mounted is read when the message is delivered, not when it was posted.
                        observer.showLoading(mounted);
                    }
                });
            }
        }
    };

    public static void register(Context context) {
        try {
            mounted = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
        } catch (Exception e) {
            e.printStackTrace();
            mounted = false;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme does not
        // match intents with data, so without this the receiver would get nothing.
        filter.addDataScheme("file");

        try {
            // A failed registration is only logged; mounted keeps the state read above but is
            // never updated.
            context.registerReceiver(storageReceiver, filter);
        } catch (Exception e) {
            Log.e("SDCardUtils", AppLog.getStackTrace(e));
        }
    }

    /**
     * is the external storage mounted
     *
     * @return true - mounted, false - not mounted
     */
    public static boolean isMounted() {
        return mounted;
    }
}
