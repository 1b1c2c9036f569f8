/*
 * Receiver behind LocalService's binder; a resumeDownloads call becomes a posted
 * DownloadServiceConnection.notifyConnected, giving the download connection its second ready
 * count.
 */
package com.torsazo.appstore.service.download;

import android.os.RemoteException;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.service.connection.DownloadServiceConnection;

public class LocalInterfaceImpl extends ILocalInterface.Stub {
    @Override
    public void resumeDownloads() throws RemoteException {
        // Posted instead of run on the thread that delivers the binder call, since notifyConnected
        // begins with AppLog.checkThread.
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                DownloadServiceConnection.getInstance().notifyConnected();
            }
        });
    }

}
