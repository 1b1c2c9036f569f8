/*
 * Binds one service for its subclass and queues Callback objects until the connection is ready.
 * connect starts and binds the service from the application context, and readiness takes two
 * events: onServiceConnected and a separate notifyConnected call; the CountedCallback then sets
 * CONNECTED and runs every queued callback. disconnect unbinds and stops the service, while
 * onServiceDisconnected clears the binder and lets the subclass react in onUnbound. connect,
 * disconnect and notifyConnected begin with AppLog.checkThread.
 */
package com.torsazo.appstore.service.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.util.AppLog;
import com.torsazo.appstore.util.CountedCallback;

import java.util.ArrayList;

/**
 * abstract class for service binder.
 */
public abstract class AbstractServiceBinder implements ServiceConnection {

    /**
     * Only tracks whether a bind is in flight; isConnected looks at binder instead.
     */
    private ConnectState state = ConnectState.NO_CONNECT;

    private CountedCallback timer;

    /**
     * Callbacks waiting for the next trigger; a null callback passed to connect is not queued.
     */
    private ArrayList<Callback> pendingCallbacks = new ArrayList<>();

    private IBinder binder;

    public final void connect(Callback cb) {
        AppLog.checkThread();
        if (cb != null) {
            pendingCallbacks.add(cb);
        }
        // While a bind is in flight the callback is only queued, and the running timer will run
        // it.
        if (state == ConnectState.BINDING) {
            return;
        }
        // A timer left from an earlier call is reused, so counts it has already received still
        // apply.
        if (timer == null) {
            // runs the pending callbacks once the binding and the service's own notification have both arrived
            timer = new CountedCallback(2, new CountedCallback.Listener() {
                @Override
                public void onTriggered() {
                    state = ConnectState.CONNECTED;
                    // Takes from the end of the list, so callbacks run in reverse order of their
                    // connect calls; each is removed only after its onReady returns.
                    while (!pendingCallbacks.isEmpty()) {
                        Callback cb = pendingCallbacks.get(pendingCallbacks.size() - 1);
                        cb.onReady();
                        pendingCallbacks.remove(cb);
                    }
                    // Cleared so the next connect builds a fresh two-count timer.
                    timer = null;
                }
            });
        }
        // With a binder already held there is no bind to wait for, so fire() is used instead of
        // the two count-downs.
        if (binder != null) {
            timer.fire();
        } else {
            Context context = TorsazoStoreApp.getInstance().getApplicationContext();
            final Intent intent = new Intent(context, getServiceClass());
            context.startService(intent);
            state = ConnectState.BINDING;
            // BIND_AUTO_CREATE creates the service if needed; the startService call above keeps it
            // running after an unbind until stopService.
            boolean ret = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!ret) {
                AppLog.check(false);
                // Even a failed bind releases the queued callbacks through fire().
                timer.fire();
            }
        }
    }

    protected abstract Class<?> getServiceClass();

    public final void disconnect() {
        AppLog.checkThread();
        // Repeated calls do nothing once state is NO_CONNECT.
        if (state != ConnectState.NO_CONNECT) {
            state = ConnectState.NO_CONNECT;
            binder = null;
            Context context = TorsazoStoreApp.getInstance().getApplicationContext();
            context.unbindService(this);
            context.stopService(new Intent(context, getServiceClass()));
        }

    }

    public final boolean isConnected() {
        return binder != null;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        onBound(service);
        // timer is null once it has triggered; a later onServiceConnected then only stores the
        // binder and calls onBound.
        if (timer != null) {
            timer.countDown();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The system calls this when the service's process goes away while the binding stays
        // registered; subclasses decide in onUnbound whether to reconnect.
        state = ConnectState.NO_CONNECT;
        binder = null;
        onUnbound();
    }

    protected void onBound(IBinder service) {

    }

    protected void onUnbound() {

    }

    /**
     * notify service connected.
     */
    public void notifyConnected() {
        AppLog.checkThread();
        // Supplies the second of the two counts the timer needs; without a timer it does nothing.
        if (timer != null) {
            timer.countDown();
        }
    }

    public interface Callback {

        void onReady();

    }

    private enum ConnectState {
        NO_CONNECT, BINDING, CONNECTED
    }
}
