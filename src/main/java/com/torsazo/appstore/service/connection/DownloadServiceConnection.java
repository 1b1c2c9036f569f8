/*
 * Process-wide singleton that binds DownloadService and exposes its remote interface; on each bind
 * it pauses all downloads, and when the service goes away it drops the interface and posts a
 * reconnect.
 */
package com.torsazo.appstore.service.connection;

import android.os.IBinder;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.service.download.AidlRemoteInterface;
import com.torsazo.appstore.service.download.DownloadService;
import com.torsazo.appstore.util.AppLog;

/**
 * download service connection.
 */
public class DownloadServiceConnection extends AbstractServiceBinder {

    private static DownloadServiceConnection instance = new DownloadServiceConnection();

    private AidlRemoteInterface downloadInterface;

    public static DownloadServiceConnection getInstance() {
        return instance;
    }

    public AidlRemoteInterface getDownloadInterface() {
        AppLog.checkThread();
        return downloadInterface;
    }

    @Override
    protected Class<?> getServiceClass() {
        return DownloadService.class;
    }

    @Override
    protected void onBound(IBinder service) {
        downloadInterface = AidlRemoteInterface.RemoteStub.asInterface(service);
        try {
            // pauseAll runs on every bind; any failure is only reported through AppLog.check.
            downloadInterface.pauseAll();
        } catch (Throwable t) {
            AppLog.check(false, t);
        }
    }

    @Override
    protected void onUnbound() {
        downloadInterface = null;
        // The reconnect is posted through MessageManager instead of being called inside the
        // system's disconnect callback; null means no callback waits for it.
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                connect(null);
            }
        });

    }

    @Override
    public void notifyConnected() {
        // Only delegates to the base count-down; LocalInterfaceImpl calls it when LocalService
        // receives resumeDownloads.
        super.notifyConnected();
    }


}
