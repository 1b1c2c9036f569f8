/*
 * Maps a task to its cache path and its target path, and moves the finished file from one to the
 * other.
 */
package com.torsazo.appstore.service.download.strategy;

import com.torsazo.appstore.service.download.DownloadCache;
import com.torsazo.appstore.service.download.DownloadFiles;
import com.torsazo.appstore.service.download.DownloadTask;

/**
 * 下载到缓存文件，完成后移到调用方给的保存路径
 */
public class DownloadStrategy {
    public String getDownloadPath(DownloadTask task) {
        // Keyed by url, so an interrupted download of the same url resumes into the same cache
        // file.
        return DownloadFiles.Paths.toCachePath(task.url);
    }

    /**
     * The save path the client gave, kept in filePath by DownloadDispatcher.
     */
    public String getTargetPath(DownloadTask task) {
        return task.filePath;
    }

    public boolean commitFile(DownloadTask task) {
        // Moves the file from the task's apkPath and returns whatever moveCacheFile reports.
        return DownloadCache.moveCacheFile(task.apkPath, task.filePath);
    }
}
