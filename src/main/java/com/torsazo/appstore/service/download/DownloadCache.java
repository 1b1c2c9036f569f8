/*
 * Keeps a download's progress in a small record file beside the partial data file. The record's
 * name is the download path without its extension, then the total size, then info, and it holds
 * two ints: the download type ordinal followed by the saved byte count. createInfoFile starts a
 * record at zero, writeInfoFile updates the count, and findCacheFile, getSavedTotalSize and
 * readSavedSize read it back. Cache deletion runs on the handler passed to setMessageHandler, so
 * that handler must be set before deleteCacheFile is called.
 */
package com.torsazo.appstore.service.download;

import android.text.TextUtils;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageTask;
import com.torsazo.appstore.core.messagemgr.ThreadMessageHandler;
import com.torsazo.appstore.service.download.DownloadProxy.DownType;
import com.torsazo.appstore.util.AppLog;
import com.torsazo.appstore.util.ByteStreamUtils;
import com.torsazo.appstore.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadCache {
    private static DownloadCache instance = new DownloadCache();

    /**
     * Thread whose handler runs deleteCacheFile work; it is null until setMessageHandler is
     * called.
     */
    private static ThreadMessageHandler messageHandler;

    public static void setMessageHandler(ThreadMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * Searches the download's directory for names made of the base name, any text, then info. When
     * the data file itself no longer exists, the first match is deleted and null is returned, so a
     * record is only returned while its data file is present.
     */
    public static File findCacheFile(String downPath) {
        String tempDir = FileUtils.getParentDir(downPath);
        String fileBaseName = FileUtils.getBaseName(downPath);
        String regExp = fileBaseName + ".*" + ".info";
        File[] files = FileUtils.findFiles(tempDir, regExp);
        if (files != null) {
            if (!FileUtils.fileExists(downPath)) {
                files[0].delete();
            } else {
                return files[0];
            }
        }
        return null;
    }

    public static File createInfoFile(String downPath, DownType downType,
                                      int totalSize) {
        // For example, /sdcard/a/app.dat with totalSize 1048576 gives /sdcard/a/app.1048576.info.
        StringBuilder sb = new StringBuilder(FileUtils.removeExtension(downPath));
        sb.append(".").append(totalSize);
        sb.append(".").append("info");
        File f = new File(sb.toString());
        // The record starts with a saved size of 0, and an existing file with the same name is
        // overwritten.
        DownloadCache.writeInfo(f, downType, 0);
        return f;
    }

    /**
     * Recovers the total from the record's name: app.1048576.info loses info to become
     * app.1048576, and its extension 1048576 is parsed. The result is 0 when there is no record,
     * or the middle part is empty or not a number.
     */
    public static int getSavedTotalSize(String filePath) {
        File cacheFile = findCacheFile(filePath);
        int totalSize = 0;
        if (cacheFile != null) {
            String name = cacheFile.getName();
            // 获取内容总大小
            String totalSizeStr = FileUtils.getExtension(FileUtils
                    .removeExtension(name));
            if (!TextUtils.isEmpty(totalSizeStr)) {
                try {
                    totalSize = Integer.parseInt(totalSizeStr);
                } catch (NumberFormatException e) {
                    AppLog.log(false, "class-DownloadCacheMgr|method-getSavedTotalSize|错误的info文件名");
                }
            }
        }
        return totalSize;
    }

    public static void writeInfoFile(File file, DownType downtype, int savedSize) {
        writeInfo(file, downtype, savedSize);
    }

    /**
     * Skips the first int, the type ordinal, and returns the second. A missing file, any open or
     * read failure, or a negative value all produce 0.
     */
    public static int readSavedSize(File cacheFile) {
        int savedSize = 0;
        if (cacheFile != null && cacheFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(cacheFile);
                long size;
                try {
                    ByteStreamUtils.readInt(in);
                    size = ByteStreamUtils.readInt(in);
                } finally {
                    in.close();
                }
                savedSize = (int) size;
            } catch (Exception e) {
            }
        }
        if (savedSize < 0) {
            savedSize = 0;
        }
        return savedSize;
    }

    /**
     * Writes the type ordinal and then the saved size, the order readSavedSize expects; reordering
     * DownType's constants changes what stored ordinals mean. IO errors are only logged.
     */
    private static void writeInfo(File infoFile, DownType downType,
                                  int savedSize) {
        if (infoFile == null) {
            AppLog.log(false);
        } else {
            try {
                FileOutputStream out = new FileOutputStream(infoFile);
                try {
                    ByteStreamUtils.writeInt(out, downType.ordinal());
                    ByteStreamUtils.writeInt(out, savedSize);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                AppLog.log(false, e);
            }
        }
    }

    /**
     * Posts the work to messageHandler's handler and returns at once. When it runs, only paths
     * ending in dat are deleted, with the info record removed before the data file.
     */
    public static void deleteCacheFile(final String path) {
        MessageManager.getInstance()
                .postTo(messageHandler.getHandler(), new MessageTask() {
                    @Override
                    public void run() {
                        if (isCacheFile(path)) {
                            deleteInfoFile(path);
                            FileUtils.deleteFile(path);
                        } else {
                            AppLog.log(false, "class-DownloadCacheMgr|method-deleteCacheFile|" + path + "不是缓存文件");
                        }
                    }
                });
    }

    public static boolean isCacheFile(String path) {
        if (path == null) {
            return false;
        }
        // This is a plain suffix test, so any name ending in dat matches, whether or not a dot
        // comes before it.
        return path.endsWith("dat");
    }

    public static void deleteInfoFile(String downPath) {
        File infoFile = findCacheFile(downPath);
        if (infoFile != null) {
            infoFile.delete();
        }
    }

    /**
     * Drops srcPath's progress record first so none is left behind; equal paths return true
     * without moving, otherwise the result of moveFile is returned.
     */
    public static boolean moveCacheFile(String srcPath, String targetPath) {
        DownloadCache.deleteInfoFile(srcPath);
        if (!srcPath.equals(targetPath)) {
            return FileUtils.moveFile(srcPath, targetPath, true, true);
        }
        return true;
    }
}
