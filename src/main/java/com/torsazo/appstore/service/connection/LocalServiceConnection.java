/*
 * Process-wide singleton that binds LocalService; on each bind it calls resumeDownloads on the
 * local interface, and when the service goes away it clears the interface and posts a reconnect.
 * Unlike the download connection, its getter does not check the thread.
 */
package com.torsazo.appstore.service.connection;

import android.os.IBinder;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.service.download.ILocalInterface;
import com.torsazo.appstore.service.download.LocalService;
import com.torsazo.appstore.util.AppLog;

/**
 * local service connection.
 */
public class LocalServiceConnection extends AbstractServiceBinder {

    private static LocalServiceConnection instance = new LocalServiceConnection();

    private ILocalInterface localInterface;

    public static LocalServiceConnection getInstance() {
        return instance;
    }

    public ILocalInterface getLocalInterface() {
        return localInterface;
    }

    @Override
    protected Class<?> getServiceClass() {
        return LocalService.class;
    }

    @Override
    protected void onBound(IBinder service) {
        localInterface = ILocalInterface.Stub.asInterface(service);
        try {
            // On the receiving side LocalInterfaceImpl turns this into a posted
            // DownloadServiceConnection.notifyConnected.
            localInterface.resumeDownloads();
        } catch (Throwable t) {
            AppLog.check(false, t);
        }
    }

    @Override
    protected void onUnbound() {
        localInterface = null;
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // An empty callback is queued here, unlike the null passed by
                // DownloadServiceConnection; nothing runs when it becomes ready.
                connect(new Callback() {
                    @Override
                    public void onReady() {

                    }
                });
            }
        });
    }

}
