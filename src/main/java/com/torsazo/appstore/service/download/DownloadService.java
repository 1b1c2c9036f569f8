/*
 * Service that hands out the shared DownloadRemoteService binder. The message handler and the
 * binder are static, built on the first onCreate and reused by later instances in the process.
 * Each bind also reaches LocalService: it calls resumeDownloads when LocalServiceConnection is
 * ready, or starts connecting to it.
 */
package com.torsazo.appstore.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torsazo.appstore.core.messagemgr.ThreadMessageHandler;
import com.torsazo.appstore.service.connection.LocalServiceConnection;

/**
 * download service.
 */
public class DownloadService extends Service {
    private static DownloadRemoteService binder;

    private static ThreadMessageHandler messageQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // setMessageHandler runs only once per process, when the handler is first created.
        if (messageQueue == null) {
            messageQueue = new ThreadMessageHandler();
            DownloadDispatcher.setMessageHandler(messageQueue);
            DownloadCache.setMessageHandler(messageQueue);
        }
        if (binder == null) {
            binder = new DownloadRemoteService(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalServiceConnection.getInstance().disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        ILocalInterface localInterface =
                LocalServiceConnection.getInstance()
                        .getLocalInterface();
        if (localInterface != null) {
            try {
                // Through LocalInterfaceImpl this posts DownloadServiceConnection.notifyConnected,
                // the second count that connect waits for; failures are ignored.
                localInterface.resumeDownloads();
            } catch (Exception e) {

            }
        } else {
            // Once the local interface arrives, LocalServiceConnection.onBound calls
            // resumeDownloads itself.
            LocalServiceConnection.getInstance().connect(null);
        }

        // Every bind returns the same static binder.
        return binder;
    }
}
