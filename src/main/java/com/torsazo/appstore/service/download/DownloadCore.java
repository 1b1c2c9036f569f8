/*
 * Runs one download at a time as a small state machine on a single worker looper thread. start()
 * picks the first step, and runStateMachine() keeps calling processStep() until a step returns
 * WAITING. The HTTP transfer then runs asynchronously, and its DownloadListener callbacks
 * (onStart, onProgress, onFinish, onError) set the next step and restart the loop. Progress is
 * saved to a cache info file so a later start can resume from the saved offset. A 500 ms timer
 * samples progress to report speed, results are posted to the task's listener, and TaskCallback
 * hears of each finished task before all per-task state is reset.
 */
package com.torsazo.appstore.service.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageTask;
import com.torsazo.appstore.core.messagemgr.ThreadMessageHandler;
import com.torsazo.appstore.service.download.DownloadDelegate.ErrorCode;
import com.torsazo.appstore.service.download.strategy.StrategyFactory;
import com.torsazo.appstore.util.AppLog;
import com.torsazo.appstore.util.FileUtils;
import com.torsazo.appstore.util.SDCardUtils;
import com.torsazo.appstore.util.UserAgentUtil;

import java.io.File;
import java.net.MalformedURLException;

public final class DownloadCore implements DownloadListener {
    private String logTag = "DownloadCore";
    /**
     * Current state. Between callbacks it holds the step that is waiting, for example REALDOWNLOAD
     * while the HTTP transfer runs.
     */
    private Step step;

    private ThreadMessageHandler messageCenter;
    /**
     * Thread id of the message center's looper. start, stop and the HttpTask callbacks assert they
     * run on it, since none of these fields is synchronized.
     */
    private long threadId;
    private TaskCallback listener;
    private Context context;
    /**
     * Ticks every 500 ms on the worker looper while a transfer is active; onStart starts it, and
     * cleanup or a retry removes it.
     */
    private Handler speedTimer;

    private DownloadTask task;
    private DownloadDelegate.ErrorCode errorCode;
    private File tempFile;
    private int totalSize;
    /**
     * Bytes written so far, including any resumed offset; onProgress keeps it current and
     * updateSpeed samples it.
     */
    private int downloadedBytes;

    private HttpTask http;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int TEST_SPEED_COUNT = 5;

    /**
     * Slot in speedSamples that the next tick writes; after the write and advance it points at the
     * oldest sample.
     */
    private int speedIndex;

    private int[] speedSamples = new int[TEST_SPEED_COUNT];

    private static final int STATUS_UPDATE = 1;

    /**
     * Used only to log each step once, when it changes.
     */
    private Step lastStep;
    /**
     * Retries made for the current task; start resets it, and onError allows two before failing.
     */
    private int retryCount;

    /**
     * The speed timer is bound to the message center's looper, so its ticks run on the same thread
     * as the download callbacks.
     */
    protected DownloadCore(Context context, ThreadMessageHandler messageCenter, TaskCallback listener, String taskname) {
        this.messageCenter = messageCenter;
        this.threadId = messageCenter.getHandler().getLooper().getThread()
                .getId();
        this.listener = listener;
        this.context = context;
        if (!TextUtils.isEmpty(taskname)) {
            this.logTag = taskname + "_" + this.logTag;
        }
        this.speedTimer = new Handler(this.messageCenter.getHandler().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                updateSpeed();
                // Reschedules itself, so the single sendEmptyMessage in onStart keeps it ticking
                // until removeMessages.
                sendEmptyMessageDelayed(STATUS_UPDATE, 500);
            }
        };
    }


    protected void start(DownloadTask task) {
        AppLog.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-start|thread id !=");
        AppLog.assertTrue(this.task == null, "class-DownloadCore|method-start|没stop就sart");

        Log.i(logTag, "start");

        this.task = task;
        // Stays true until cleanup clears it.
        this.task.running = true;

        if (this.task.strategy == null) {
            this.task.strategy = StrategyFactory.create(this.task.type);
        }

        // With no SD card the machine goes straight to FAILED and then AUTOSTOP, so the listener
        // still hears an error and the task still finishes.
        if (!SDCardUtils.isMounted()) {
            setError(DownloadDelegate.ErrorCode.NO_SDCARD);
            this.step = Step.FAILED;
        } else if (this.task.url != null) {
            Log.i(logTag, "start:" + this.task.url);
            // The strategy picks the download path only when the caller gave none.
            if (TextUtils.isEmpty(this.task.apkPath)) {
                this.task.apkPath = this.task.strategy.getDownloadPath(this.task);
            }
            this.step = Step.REALDOWNLOAD;
        } else {
            AppLog.assertTrue(false, "class-DownloadCore|method-start|url == null");
        }
        retryCount = 0;

        // Runs synchronously on this thread until the first WAITING step, normally once the HTTP
        // request has been started.
        runStateMachine();
    }

    protected void stop() {
        AppLog.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-stop|thread id !=");
        Log.i(logTag, "stop");
        // Cancels any transfer without notifying either listener; finishTask and onTaskFinished
        // are not called on this path.
        cleanup();
    }

    private void cleanup() {
        // The timer goes first because its tick reads task, which is nulled below.
        speedTimer.removeMessages(STATUS_UPDATE);
        if (this.http != null) {
            this.http.cancel();
            this.http = null;
        }
        if (this.task != null) {
            this.task.running = false;
            this.task = null;
        }
        this.tempFile = null;
        // Resets errorCode to SUCCESS for the next task; going through setError also writes a
        // warning log.
        setError(DownloadDelegate.ErrorCode.SUCCESS);
        this.totalSize = 0;
        this.downloadedBytes = 0;
        this.step = Step.WAITING;
    }

    /**
     * Each value processStep returns becomes the next step, but WAITING ends the loop without
     * being stored. For a cached complete file the run is REALDOWNLOAD, DOWNFINISH, NOTIFYSUCCESS,
     * AUTOSTOP, then WAITING, which cleanup has already written to step.
     */
    private void runStateMachine() {
        Step nextStep = Step.WAITING;
        do {
            nextStep = processStep();
            if (nextStep == Step.WAITING) {
                break;
            }
            this.step = nextStep;
        } while (true);
    }

    /**
     * Returns WAITING once the request is started, DOWNFINISH when the cache shows the file
     * already complete, or FAILED with errorCode set for no network, no space or a malformed URL.
     */
    private Step startHttp() {

        Step result = Step.WAITING;
        if (!UserAgentUtil.isNetworkConnected(context)) {
            setError(DownloadDelegate.ErrorCode.NO_NET);
            result = Step.FAILED;
            return result;
        }

        // A cache info file found for apkPath gives the resume offset; without one the transfer
        // starts at 0 and onStart creates the info file.
        tempFile = DownloadCache.findCacheFile(task.apkPath);
        int offset = 0;
        if (tempFile != null) {
            offset = DownloadCache.readSavedSize(tempFile);
            // Counts as complete only when the saved size is positive and equals the saved total,
            // e.g. 2048 of 2048; 0 of 0 still downloads.
            downloadedBytes = offset;
            // 如果下载已完成
            if (downloadedBytes > 0 && downloadedBytes == DownloadCache.getSavedTotalSize(task.apkPath)) {
                result = Step.DOWNFINISH;
                return result;
            }
        }

        String parentDir = FileUtils.getParentDir(task.apkPath);
        if (!FileUtils.fileExists(parentDir)) {
            FileUtils.ensureDirectory(parentDir);
        }

        // At least 1 MiB (1048576 bytes) must be free before connecting; onStart checks again
        // against the reported size.
        if (hasNoFreeSpace(1024 * 1024)) {
            setError(DownloadDelegate.ErrorCode.NOSPACE);
            result = Step.FAILED;
        } else {
            try {
                // The offset is passed so the request continues from the saved size.
                this.http = new HttpTask(context, task.url, task.apkPath, offset, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                setError(DownloadDelegate.ErrorCode.NET_ERROR);
                return Step.FAILED;
            }
            // Hands the worker handler to the HttpTask; onStart, onFinish and onError assert they
            // run on that thread.
            http.setHandler(messageCenter.getHandler());
            http.start();
        }

        return result;
    }

    private Step verifyFile() {
        // The strategy decides the final location. commitFile must succeed for the task to
        // succeed, and a false return is reported as IO_ERROR, which notifyFailure may turn into
        // NOSPACE.
        task.filePath = task.strategy.getTargetPath(task);

        String parentDir = FileUtils.getParentDir(task.filePath);
        if (!FileUtils.fileExists(parentDir)) {
            FileUtils.ensureDirectory(parentDir);
        }
        if (!task.strategy.commitFile(task)) {
            setError(DownloadDelegate.ErrorCode.IO_ERROR);
            return Step.FAILED;
        }

        return Step.NOTIFYSUCCESS;
    }

    private Step notifySuccess() {
        if (task.listener != null) {
            // Captured in a final local because finishTask nulls task, possibly before the posted
            // runnable runs.
            final DownloadTask currentAtUI = task;
            post(new MessageTask() {
                @Override
                public void run() {
                    try {
                        // Success is delivered through onError with the SUCCESS ordinal and the
                        // final file path; failures pass null instead.
                        currentAtUI.listener.onError(currentAtUI.taskId, ErrorCode.SUCCESS.ordinal(),
                                currentAtUI.filePath);
                    } catch (Throwable e) {
                        Log.e(DownloadCore.this.logTag, AppLog.getStackTrace(e));
                    }
                }
            });
        }
        return Step.AUTOSTOP;
    }

    private Step notifyFailure() {
        // 若IO_ERROR，则判断是否NOSPACE
        if (this.errorCode == ErrorCode.IO_ERROR && hasNoFreeSpace(1024 * 16)) {
            this.errorCode = ErrorCode.NOSPACE;
        }

        // SUCCESS失败改成OTHERS失败
        if (this.errorCode == ErrorCode.SUCCESS) {
            this.errorCode = ErrorCode.OTHERS;
        }

        // task is null here when onStart arrived with no task; then only finishTask's cleanup
        // follows.
        if (task != null) {
            if (task.listener != null) {
                final DownloadTask currentAtUI = task;
                // Copied because cleanup resets the field to SUCCESS before the runnable may run.
                final ErrorCode errorInUI = this.errorCode;
                post(new MessageTask() {
                    @Override
                    public void run() {
                        try {
                            currentAtUI.listener.onError(currentAtUI.taskId, errorInUI.ordinal(), null);
                        } catch (Throwable e) {
                            Log.e(DownloadCore.this.logTag, AppLog.getStackTrace(e));
                        }
                    }
                });
            }
        }
        return Step.AUTOSTOP;
    }

    private Step finishTask() {
        if (task != null) {
            // Called directly on the worker thread, before cleanup, so the callback still sees the
            // task as it ended.
            listener.onTaskFinished(task);
        }
        cleanup();
        return Step.WAITING;
    }

    private Step processStep() {
        Step result = Step.WAITING;
        if (lastStep != step) {
            Log.i(logTag, "Step " + step);
            lastStep = step;
        }

        // Each handler returns the next step; only startHttp and finishTask can return WAITING.
        switch (step) {
            case REALDOWNLOAD:
                result = startHttp();
                break;
            case NOTIFYSUCCESS:
                result = notifySuccess();
                break;
            case FAILED:
                result = notifyFailure();
                break;
            case DOWNFINISH:
                result = verifyFile();
                break;
            case AUTOSTOP:
                result = finishTask();
                break;
            default:
                AppLog.assertTrue(false, "class-DownloadCore|method-processStep|switch default");
                result = Step.AUTOSTOP;
                break;
        }
        return result;
    }

    private void notifyProgress(final int totalSize, final int downloadedBytes) {
        // onStart reaches the listener at most once per task. notified is set even without a
        // listener, so a retry's onStart sends nothing again.
        if (!task.notified && task.listener != null) {
            final DownloadTask currentAtUI = task;
            post(new MessageTask() {
                @Override
                public void run() {
                    try {
                        currentAtUI.listener.onStart(currentAtUI.taskId, currentAtUI.url, currentAtUI.apkPath, totalSize, downloadedBytes);
                    } catch (Throwable e) {
                        Log.e(DownloadCore.this.logTag, AppLog.getStackTrace(e));
                    }
                }
            });

        }
        task.notified = true;
    }

    private void post(MessageTask run) {
        // Requires a current task; listener calls go to the task's handler, or to the main thread
        // when it has none.
        MessageManager.getInstance().postTo(task.handler == null ? mainHandler : task.handler, run);
    }

    // Returns true when the usable space is below the required amount
    private boolean hasNoFreeSpace(long requiredSpaceBytes) {
        long left = FileUtils.getUsableExternalSize();
        return left < requiredSpaceBytes;
    }

    private void setError(ErrorCode errorCode) {
        this.errorCode = errorCode;
        Log.w(logTag, "down failed,err=" + this.errorCode);
    }

    /**
     * Returns true when either hash is empty, so a task without expectedMd5, or a transfer
     * reporting none, is accepted; otherwise compares the two ignoring case.
     */
    private boolean md5Matches(String actualMd5) {
        if (TextUtils.isEmpty(task.expectedMd5) || TextUtils.isEmpty(actualMd5)) {
            return true;
        }
        return actualMd5.equalsIgnoreCase(task.expectedMd5);
    }

    /**
     * WAITING ends runStateMachine's loop until an HttpTask callback sets the next step.
     */
    private enum Step {
        FIND_FINISHED_FILE, REALDOWNLOAD, DOWNFINISH, NOTIFYSUCCESS, FAILED, WAITING, AUTOSTOP
    }

    /**
     * Told of each task that reaches AUTOSTOP; stop() does not call it.
     */
    public interface TaskCallback {
        void onTaskFinished(DownloadTask task);
    }

    /**
     * 把进度和速度回调给任务的listener
     */
    final static class ProgressRunnable extends MessageTask {
        int totalSize;
        int downloadedBytes;
        DownloadTask task;
        float speed;

        /**
         * Fills the fields and returns this, so creating and posting fit in one expression.
         */
        public ProgressRunnable with(DownloadTask task, int totalSize, int downloadedBytes, float speed) {
            this.task = task;
            this.totalSize = totalSize;
            this.downloadedBytes = downloadedBytes;
            this.speed = speed;
            return this;
        }

        @Override
        public void run() {
            try {
                task.listener.onProgress(task.taskId, downloadedBytes, totalSize, speed);
            } catch (Throwable e) {
                Log.e("DownloadCore", AppLog.getStackTrace(e));
            }
        }
    }

    @Override
    public void onStart(HttpTask http, int totalSize) {
        // Sizes and progress first reach the listener here, once the size is known; this is also
        // where the speed timer starts.
        AppLog.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-startDownload|thread id !=");
        AppLog.assertTrue(this.http != null, "class-DownloadCore|method-startDownload|currentHttp == null");

        // A start callback with no task ends through the failure path with OTHERS; notifyFailure
        // then skips the listener.
        if (task == null) {
            AppLog.assertTrue(false, "step=" + step + ",http=" + ((this.http == null) ? "null" : this.http) + ",retry=" + retryCount + ",timer=" + (speedTimer.hasMessages(STATUS_UPDATE)));
            setError(DownloadDelegate.ErrorCode.OTHERS);
            step = Step.FAILED;
            runStateMachine();
            return;
        }
        Log.i(logTag, "down start");

        // Requires free space of at least the totalSize that HttpTask reports.
        if (hasNoFreeSpace(totalSize)) {
            setError(DownloadDelegate.ErrorCode.NOSPACE);
            step = Step.FAILED;
            runStateMachine();
            return;
        }

        // A resumed transfer keeps its existing info file. Otherwise one is created with the type
        // and total size, and startHttp later compares that total against the saved size.
        if (tempFile == null || !tempFile.exists()) {
            tempFile = DownloadCache.createInfoFile(task.apkPath, task.type, totalSize);
        }
        if (task.listener != null) {
            notifyProgress(totalSize, downloadedBytes);
        }
        this.totalSize = totalSize;
        speedTimer.sendEmptyMessage(STATUS_UPDATE);
        // Samples restart at zero for each connection, retries included.
        for (int i = 0; i < TEST_SPEED_COUNT; i++) {
            speedSamples[i] = 0;
        }
        speedIndex = 0;
    }

    // 速度(KB/s)按最近几次每500ms的采样计算
    public void updateSpeed() {
        // Runs on each timer tick on the worker thread and relies on task being non-null, which
        // cleanup ensures by removing the timer first.
        if (task.listener != null) {
            speedSamples[speedIndex] = downloadedBytes;
            speedIndex++;
            if (speedIndex >= TEST_SPEED_COUNT) {
                speedIndex = 0;
            }

            // speedSamples[speedIndex] now holds the value from five ticks (2.5 s) ago. The
            // difference times 2, divided by 5 and by 1024, gives KB/s: 512000 bytes over five
            // ticks gives 512000*2/5/1024 = 200. Until the ring fills, that slot still holds the
            // zero set in onStart.
            float speed = ((downloadedBytes - speedSamples[speedIndex]) * (1000f / 500f))
                    / TEST_SPEED_COUNT / 1024;
            if (speed < 0) {
                speed = 0;
            }

            // A new runnable each time, as the main thread may still be running the last one.
            post(new ProgressRunnable().with(task, totalSize, downloadedBytes, speed));
        }
    }

    @Override
    public void onProgress(HttpTask http) {
        // Every progress callback rewrites the saved size, which startHttp reads as the resume
        // offset next time.
        DownloadCache.writeInfoFile(tempFile, this.task.type, (int) http.downloadSize());
        // 这里的保存为了刷新进度
        this.downloadedBytes = (int) http.downloadSize();
    }

    @Override
    public void onFinish(HttpTask http) {
        AppLog.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-finishDownload|thead id !=");
        AppLog.assertTrue(this.http != null, "class-DownloadCore|method-finishDownload|currentHttp == null");
        Log.i(logTag, "down finish");

        // A hash mismatch goes through onError as OperatorsHijackingException while this.http is
        // still set, as onError's assertion expects, and counts as a retry like any other error.
        if (!md5Matches(http.getMd5())) {
            onError(null, new OperatorsHijackingException(""));
        } else {
            // Cleared before DOWNFINISH, so cleanup has no transfer left to cancel.
            this.http = null;
            step = Step.DOWNFINISH;
            runStateMachine();
        }
    }

    @Override
    public void onError(HttpTask http, Throwable e) {
        AppLog.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-errorDownload|thread id !=");
        AppLog.assertTrue(this.http != null, "class-DownloadCore|method-errorDownload|currentHttp != null");
        this.http = null;
        // Less than 16 KiB free fails at once, without retrying.
        boolean hasNoFreeSpace = hasNoFreeSpace(1024 * 16);
        // retryCount 0 and 1 retry, so a task makes at most three attempts before failing.
        if (hasNoFreeSpace || retryCount >= 2) {
            if (hasNoFreeSpace) {
                setError(DownloadDelegate.ErrorCode.NOSPACE);
            } else if (e instanceof OperatorsHijackingException) {
                setError(DownloadDelegate.ErrorCode.OPERATORS);
            } else {
                setError(DownloadDelegate.ErrorCode.NET_ERROR);
            }
            step = Step.FAILED;
        } else {
            // Stopped here because the retried connection's onStart starts it again; in the
            // failure branch cleanup stops it.
            speedTimer.removeMessages(STATUS_UPDATE);
            retryCount++;

            String preApkPackage = "";
            String preApkVersion = "";
            // After a hash mismatch the retry URL carries the attempt number and the package name
            // and version of the rejected file. a/b.apk?x=1 becomes
            // a/b.apk?x=1&try_time=1&pre_apk_package=P&pre_apk_version=V. The next retry first
            // cuts from the character before try_time, restoring a/b.apk?x=1 before adding
            // try_time=2.
            if (e instanceof OperatorsHijackingException) {
                String param = "try_time";
                if (task.url.lastIndexOf(param) > 0) {
                    task.url = task.url.substring(0, task.url.lastIndexOf(param) - 1);
                }

                // Read before the deleteFile below removes the file; when the archive can't be
                // parsed, package and version stay empty.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(task.apkPath, PackageManager.GET_META_DATA);
                if (info != null) {
                    preApkPackage = info.packageName;
                    preApkVersion = String.valueOf(info.versionCode);
                }
                StringBuilder url = new StringBuilder(task.url);
                String p = "?";
                // Joins with & when the URL already has a query, otherwise starts one with ?.
                if (task.url.lastIndexOf(p) > 0) {
                    p = "&";
                }
                url.append(p).append(param).append("=").append(retryCount);

                p = "pre_apk_package";
                url.append("&").append(p).append("=").append(preApkPackage);
                p = "pre_apk_version";
                url.append("&").append(p).append("=").append(preApkVersion);

                task.url = url.toString();
            }

            Log.i(logTag, "retry,retryTimes=" + retryCount);
            // Back to REALDOWNLOAD, so startHttp runs again, rechecks the network and resumes from
            // any saved offset.
            step = Step.REALDOWNLOAD;
        }

        // 如果有错误就删除文件
        FileUtils.deleteFile(task.apkPath);
        // Runs the retry or the failure path at once on this thread.
        runStateMachine();
    }

    /**
     * Left empty; stop() and cleanup reset all state themselves.
     */
    @Override
    public void onStop(HttpTask task) {
    }

}
