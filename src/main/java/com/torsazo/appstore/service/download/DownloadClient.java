/*
 * Holds an initialized flag for the whole process and forwards connect requests to
 * DownloadServiceConnection.
 */
package com.torsazo.appstore.service.download;

/**
 * 主进程的下载客户端：LocalService 第一次被绑定时初始化并连接下载服务
 */
public final class DownloadClient {
    /**
     * Static, so it lasts for the life of the process; the shown code sets it and never clears it.
     */
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize() {
        initialized = true;
    }

    /**
     * Starts no second connection while one is made or under way; the callback is then answered
     * once the connection is made.
     */
    public static void connect(DownloadServiceConnection.ConnectCallback callback) {
        DownloadServiceConnection.connect(callback);
    }
}
