/*
 * Brings up the local download service and the remote download connection, then tells callers once
 * both are ready. connect() binds only from NO_CONNECT and creates a countdown of two that each
 * side counts down once. Callers arriving during binding are queued and answered together, and
 * later callers are answered at once. All state is static and shared, and a disconnect returns to
 * NO_CONNECT so the next connect() binds again.
 */
package com.torsazo.appstore.service.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageObserver;
import com.torsazo.appstore.core.view.StateView;
import com.torsazo.appstore.service.connection.AbstractServiceBinder;
import com.torsazo.appstore.util.CountedCallback;

import java.util.ArrayList;

public class DownloadServiceConnection implements ServiceConnection {

    /**
     * The instance exists only to be passed to bindService as the connection.
     */
    private static DownloadServiceConnection instance = new DownloadServiceConnection();
    private static CountedCallback connectCallback;
    private static ConnectState state = ConnectState.NO_CONNECT;
    private static DownloadProxy proxy;
    private static ArrayList<ConnectCallback> waitingCallbacks = new ArrayList<>();

    private enum ConnectState {
        NO_CONNECT, BINDING, CONNECTED
    }

    public static DownloadServiceConnection getInstance() {
        return instance;
    }

    public static void connect(final ConnectCallback callback) {
        if (state == ConnectState.NO_CONNECT) {
            // Created with a count of 2: one countDown comes from the remote connection being
            // ready, the other from the local bind, or from a failed bind.
            connectCallback = new CountedCallback(2, new CountedCallback.Listener() {
                @Override
                public void onTriggered() {
                    connectCallback = null;
                    state = ConnectState.CONNECTED;
                    // On completion, OBSERVER_APP observers are asked to reload, and then the
                    // caller and every queued caller are told.
                    MessageManager.getInstance().post(MessageID.OBSERVER_APP, new MessageObserver<StateView>() {
                        @Override
                        public void onMessage() {
                            observer.reload();
                        }
                    });
                    if (callback != null) {
                        callback.onConnected();
                    }
                    for (ConnectCallback waiting : waitingCallbacks) {
                        waiting.onConnected();
                    }
                    waitingCallbacks.clear();
                }
            });
            // An already connected remote side counts down at once instead of waiting for onReady.
            if (com.torsazo.appstore.service.connection.DownloadServiceConnection.getInstance().isConnected()) {
                connectCallback.countDown();
            } else {
                AbstractServiceBinder.Callback remote = new AbstractServiceBinder.Callback() {
                    @Override
                    public void onReady() {
                        connectCallback.countDown();
                    }
                };
                com.torsazo.appstore.service.connection.DownloadServiceConnection.getInstance().connect(remote);
            }

            Context context = TorsazoStoreApp.getInstance().getApplicationContext();
            Intent intent = new Intent(context, LocalService.class);
            intent.putExtra("fromlocal", true);
            context.startService(intent);

            DownloadServiceConnection.state = ConnectState.BINDING;
            int flags = Context.BIND_AUTO_CREATE;
            // A failed bind still counts down, so callers are not left waiting.
            if (!context.bindService(intent, instance, flags)) {
                connectCallback.countDown();
            }
        } else if (callback != null) {
            // Already connected, or a connection under way answers this callback too.
            if (connectCallback == null) {
                callback.onConnected();
            } else {
                waitingCallbacks.add(callback);
            }
        }
    }

    public static boolean isConnected() {
        return state == ConnectState.CONNECTED;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // CONNECTED is set here even before the remote side is ready. connectCallback stays
        // non-null until both count down, so new callers are queued rather than told at once.
        state = ConnectState.CONNECTED;
        if (proxy == null) {
            // Created once and kept across disconnects.
            proxy = new DownloadProxy();
        }
        // A rebind by the system after the first connection finds no countdown left.
        if (connectCallback != null) {
            connectCallback.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        state = ConnectState.NO_CONNECT;
    }

    /**
     * Null until the first onServiceConnected.
     */
    public static DownloadProxy getProxy() {
        return proxy;
    }

    public interface ConnectCallback {
        void onConnected();
    }
}
