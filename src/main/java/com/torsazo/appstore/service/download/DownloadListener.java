/*
 * Callbacks an HttpTask delivers as a download starts, progresses, finishes, fails or stops.
 */
package com.torsazo.appstore.service.download;

public interface DownloadListener {
    void onStart(HttpTask task, int totalSize);

    void onProgress(HttpTask task);

    void onFinish(HttpTask task);

    void onError(HttpTask netTask, Throwable e);

    void onStop(HttpTask task);
}
