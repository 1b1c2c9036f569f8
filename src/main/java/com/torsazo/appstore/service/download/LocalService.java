/*
 * Service whose binder is a LocalInterfaceImpl. Binding to it also reaches the download side: it
 * pauses all downloads when the download interface is ready and the intent lacks fromlocal, or
 * else starts connecting to DownloadService, and it initializes DownloadClient on the first bind.
 */
package com.torsazo.appstore.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torsazo.appstore.service.connection.DownloadServiceConnection;

/**
 * local service.
 */
public class LocalService extends Service {
    LocalInterfaceImpl binder;

    @Override
    public final void onCreate() {
        super.onCreate();
        ensureBinder();
    }


    /**
     * Empty, so start requests do no work here beyond creating the service.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public final void onDestroy() {
        // Destroying this service also unbinds and stops DownloadService through the shared
        // connection.
        DownloadServiceConnection.getInstance().disconnect();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        final AidlRemoteInterface downloadInterface =
                DownloadServiceConnection.getInstance().getDownloadInterface();
        if (downloadInterface != null) {
            // With fromlocal set to true the running downloads are left as they are; a failing
            // pauseAll is ignored.
            boolean fromLocal = intent.getBooleanExtra("fromlocal", false);
            if (!fromLocal) {
                try {
                    downloadInterface.pauseAll();
                } catch (Throwable t) {
                }
            }

        } else {
            DownloadServiceConnection.getInstance().connect(null);
        }
        // Later binds skip this while DownloadClient reports itself initialized.
        if (!DownloadClient.isInitialized()) {
            DownloadClient.initialize();
            DownloadClient.connect(null);
        }
        return binder;
    }

    /**
     * Called from onCreate; the binder is created once per service instance.
     */
    private void ensureBinder() {
        if (binder == null) {
            binder = new LocalInterfaceImpl();
        }
    }


}
