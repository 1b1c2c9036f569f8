/*
 * Mutable record of one download: source, paths, expected hash, listener and delivery handler,
 * plus flags DownloadCore sets while running it.
 */
package com.torsazo.appstore.service.download;

import android.os.Handler;

import com.torsazo.appstore.service.download.strategy.DownloadStrategy;

public final class DownloadTask {
    public int taskId;
    public IDownloadDelegate listener;
    public boolean running;

    public DownloadProxy.DownType type;
    public String url;
    public String apkPath;
    public String filePath;
    public String expectedMd5;
    public Handler handler;
    public DownloadStrategy strategy;

    public boolean notified;
}
