/*
 * Opens one connection, checks the status, then streams the body into savePath from whatever
 * position the server's answer allows, keeping downloaded current for downloadSize. The listener
 * gets onStart with the expected total, then onProgress at most about every 100 ms. Once the file
 * is complete, the whole-file MD5 is computed and the listener gets a last onProgress and then
 * onFinish. Any throwable ends in onError. setHandler must be called before start, since every
 * callback is posted through it.
 */
package com.torsazo.appstore.service.download;

import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 可续传的 HTTP 下载：offset 大于 0 时带 Range 头，从 offset 起写入 savePath。
 * 在自己的线程上下载，回调投递到 setHandler 给的线程；cancel 之后不再回调。
 */
public class HttpTask implements Runnable {
    /**
     * Codes that tell deliver which listener method to call.
     */
    private static final int ON_START = 0, ON_PROGRESS = 1, ON_FINISH = 2, ON_ERROR = 3;

    private final URL url;
    private final String savePath;
    /**
     * Bytes already in the file from an earlier attempt.
     */
    private final int offset;
    private final DownloadListener listener;
    private Handler handler;
    /**
     * Volatile because it is set from the caller's thread and read on both the download thread and
     * the handler thread.
     */
    private volatile boolean cancelled;
    /**
     * Written only on the download thread and read from other threads through downloadSize.
     */
    private volatile long downloaded;
    /**
     * Set on the download thread before onFinish is posted.
     */
    private String md5;

    public HttpTask(Context context, String url, String savePath, int offset, DownloadListener listener)
            throws MalformedURLException {
        this.url = new URL(url);
        this.savePath = savePath;
        this.offset = offset;
        this.listener = listener;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        new Thread(this, "HttpTask").start();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Bytes now in the file, the resumed part included.
     */
    public long downloadSize() {
        return downloaded;
    }

    /**
     * Hex MD5 of the whole file, known once the download has finished.
     */
    public String getMd5() {
        return md5;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Connecting, and each read, give up after 15 seconds without progress, which ends in
            // onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // A missing file is reported with its own exception type, so listeners can tell it
            // apart from other failures.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new SpecifiedUrlIsNotFoundException(url.toString());
            }
            // Only 200 and 206 carry a body to save.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new OtherHttpErrorException("HTTP " + code, url.toString());
            }
            // A server that ignores the range sends the whole file again.
            long start = code == HttpURLConnection.HTTP_PARTIAL ? offset : 0;
            // The "rw" mode creates the file when it is missing and keeps existing bytes for a
            // resume.
            RandomAccessFile out = new RandomAccessFile(savePath, "rw");
            InputStream in = connection.getInputStream();
            try {
                // Cuts off anything past start. This drops bytes written beyond the resume point,
                // or the whole old file after a 200.
                out.setLength(start);
                out.seek(start);
                downloaded = start;
                // The total is start plus the body length: resuming at 1000 with 500 bytes left
                // reports 1500. If the length is unknown, getContentLength returns -1.
                deliver(ON_START, (int) (start + connection.getContentLength()), null);
                byte[] buffer = new byte[8192];
                long lastProgress = 0;
                int n;
                // The flag is checked before each read, so a cancel stops the loop within one
                // buffer; the partial file is left in place.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    // lastProgress starts at 0, so the first chunk always reports progress.
                    if (System.currentTimeMillis() - lastProgress > 100) {
                        lastProgress = System.currentTimeMillis();
                        deliver(ON_PROGRESS, 0, null);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // A cancelled run neither hashes the file nor reports finish.
            if (!cancelled) {
                md5 = fileMd5();
                // This last progress lets the listener see the final size even if the throttle
                // skipped the final chunk.
                deliver(ON_PROGRESS, 0, null);
                deliver(ON_FINISH, 0, null);
            }
        } catch (Throwable e) {
            // Errors from connecting, reading, writing and hashing all end here; after a cancel,
            // deliver drops them.
            deliver(ON_ERROR, 0, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the file back from its start, so the hash also covers a resumed part.
     */
    private String fileMd5() throws IOException {
        MessageDigest digest = DownloadFiles.newDigest();
        InputStream in = new FileInputStream(savePath);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return DownloadFiles.toHex(digest);
    }

    private void deliver(final int what, final int total, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the message runs, so callbacks already queued before a cancel are
                // dropped as well.
                if (cancelled) {
                    return;
                }
                switch (what) {
                    case ON_START:
                        listener.onStart(HttpTask.this, total);
                        break;
                    case ON_PROGRESS:
                        listener.onProgress(HttpTask.this);
                        break;
                    case ON_FINISH:
                        listener.onFinish(HttpTask.this);
                        break;
                    // Any other code is taken as ON_ERROR.
                    default:
                        listener.onError(HttpTask.this, error);
                        break;
                }
            }
        });
    }

    @Override
    public String toString() {
        return "HttpTask{" + url + ", offset=" + offset + ", downloaded=" + downloaded + "}";
    }
}
