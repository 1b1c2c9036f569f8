/*
 * Service-side implementation of AidlRemoteInterface that turns remote calls into actions on
 * DownloadDispatcher and DownloadCache. startDownload, cancelGroup, stopAll and deleteCache act on
 * the calling thread, while pauseAll and exitService post their work to MessageManager.
 * exitService also schedules the process to end 200 ms later, after the disconnect task has been
 * posted.
 */
package com.torsazo.appstore.service.download;

import android.app.Service;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageTask;
import com.torsazo.appstore.service.connection.LocalServiceConnection;
import com.torsazo.appstore.service.download.DownloadProxy.DownGroup;
import com.torsazo.appstore.service.download.DownloadProxy.DownType;

public final class DownloadRemoteService extends AidlRemoteInterface.RemoteStub {
    /**
     * Owning service, used here only to supply an application context to getDispatcher.
     */
    Service service;

    public DownloadRemoteService(Service downloadService) {
        service = downloadService;
    }

    @Override
    public void pauseAll() throws RemoteException {
        MessageTask task = new MessageTask() {
            @Override
            public void run() {
                // pauseAll does the same work as stopAll, but posted to MessageManager instead of
                // run inline.
                DownloadDispatcher.stopAll();
            }
        };
        MessageManager.getInstance().post(task);
    }

    @Override
    public void exitService() throws RemoteException {
        MessageTask task = new MessageTask() {
            @Override
            public void run() {
                LocalServiceConnection.getInstance().disconnect();
            }
        };
        MessageManager.getInstance().post(task);
        // The 200 ms delay gives the posted disconnect time to run before the process is killed;
        // nothing after the kill runs in this process.
        MessageManager.getInstance().postDelayed(200, new MessageTask() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });
    }


    @Override
    public int startDownload(int downloadGroup, String url, String savePath,
                             String md5, int type, IDownloadDelegate callback)
            throws RemoteException {
        // The ints from the proxy are enum ordinals, so downloadGroup 0 selects
        // DownGroup.values()[0]. Out-of-range values throw IllegalArgumentException, which leaves
        // onTransact before writeNoException.
        DownGroup[] groups = DownGroup.values();
        DownType[] types = DownType.values();
        if (downloadGroup < 0 || downloadGroup >= groups.length) {
            throw new IllegalArgumentException("Unknown download group: " + downloadGroup);
        }
        if (type < 0 || type >= types.length) {
            throw new IllegalArgumentException("Unknown download type: " + type);
        }
        // Returns whatever the selected group's dispatcher returns for the request.
        return DownloadDispatcher
                .getDispatcher(groups[downloadGroup], service.getApplicationContext())
                .startDownload(url, savePath, md5, types[type], callback);
    }

    @Override
    public void cancelGroup(int taskId) throws RemoteException {
        DownloadDispatcher.cancelGroup(taskId);
    }

    @Override
    public void stopAll() throws RemoteException {
        DownloadDispatcher.stopAll();
    }

    @Override
    public void deleteCache(String url) {
        // A null or empty url is ignored; otherwise the url is mapped to its cache path and
        // deleted asynchronously through DownloadCache.
        if (!TextUtils.isEmpty(url)) {
            DownloadCache.deleteCacheFile(DownloadFiles.Paths.toCachePath(url));
        }
    }
}
