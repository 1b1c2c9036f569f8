/*
 * Wraps calls to the download service's remote interface held by DownloadServiceConnection; any
 * Throwable, including a null interface, is caught and turned into a return code or ignored,
 * followed by a reconnect when no binder is held.
 */
package com.torsazo.appstore.service.download;

import com.torsazo.appstore.service.connection.DownloadServiceConnection;

/**
 * Remote download service proxy that also adds status code so the caller won't
 * need to process exceptions.
 */
public final class DownloadProxy {
    protected DownloadProxy() {
    }

    /**
     * Sent as ordinals, e.g. MIN is 0, FILE is 2 and MAX is 4.
     */
    public static enum DownType {
        MIN, SONG, FILE, PLAY, MAX
    }

    public static enum DownGroup {
        MUSIC, APP
    }

    public int startDownload(DownGroup group, String url, String savePath,
            String md5, DownType type, IDownloadDelegate callback) {
        int downloadId;
        try {
            // getDownloadInterface is null until the first bind, and the resulting
            // NullPointerException lands in the catch below.
            downloadId = DownloadServiceConnection
                    .getInstance()
                    .getDownloadInterface()
                    .startDownload(group.ordinal(), url, savePath, md5,
                            type.ordinal(), callback);
        } catch (Throwable t) {
            ensureBound();
            // -2 marks a failed call; any id the service returns is passed through unchanged.
            return -2;
        }

        return downloadId;
    }

    public void cancelTask(int taskId) {
        try {
            // taskId is passed on as a group to cancelGroup.
            DownloadServiceConnection.getInstance().getDownloadInterface().cancelGroup(taskId);
        } catch (Throwable t) {
            ensureBound();
        }
    }

    public void cancelTaskByUrl(String url) {
        try {
            // Cancelling by URL goes through deleteCache.
            DownloadServiceConnection.getInstance().getDownloadInterface().deleteCache(url);
        } catch (Throwable t) {
            ensureBound();
        }
    }

    private void ensureBound() {
        // Reconnects only when no binder is held; connect itself also returns early while a bind
        // is in flight.
        if (!DownloadServiceConnection.getInstance().isConnected()) {
            DownloadServiceConnection.getInstance().connect(null);
        }
    }
}
