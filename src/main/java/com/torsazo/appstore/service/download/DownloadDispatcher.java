/*
 * Keeps one dispatcher per DownGroup in a static map, each with a first-in-first-out queue and at
 * most one running task driven by its own DownloadCore. Every change to the queues and to running
 * is posted to the handler given to setMessageHandler, so that state is touched on that handler's
 * thread. Ids come from one counter shared by all groups. When a task finishes, its slot is freed
 * and the next task is started by a fresh post.
 */
package com.torsazo.appstore.service.download;

import android.content.Context;

import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageTask;
import com.torsazo.appstore.core.messagemgr.ThreadMessageHandler;
import com.torsazo.appstore.service.download.DownloadProxy.DownGroup;
import com.torsazo.appstore.service.download.DownloadProxy.DownType;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务的分发：每个下载组一个队列，在下载线程上一次跑一个任务
 */
public final class DownloadDispatcher implements DownloadCore.TaskCallback {
    /**
     * Must be set before any download, cancel or stop, because post dereferences it.
     */
    private static ThreadMessageHandler messageHandler;
    /**
     * Filled lazily, one entry per group; entries are never removed.
     */
    private static final EnumMap<DownGroup, DownloadDispatcher> dispatchers = new EnumMap<>(DownGroup.class);
    /**
     * Shared counter, so ids are unique across groups; the first id handed out is 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private final Context context;
    private final DownGroup group;
    private final LinkedList<DownloadTask> queue = new LinkedList<>();
    private DownloadCore core;
    private DownloadTask running;

    private DownloadDispatcher(DownGroup group, Context context) {
        this.group = group;
        this.context = context;
    }

    public static void setMessageHandler(ThreadMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * Synchronized so that two threads cannot create two dispatchers for one group; the context
     * from the first call is the one kept.
     */
    public static synchronized DownloadDispatcher getDispatcher(DownGroup group, Context context) {
        DownloadDispatcher dispatcher = dispatchers.get(group);
        if (dispatcher == null) {
            dispatcher = new DownloadDispatcher(group, context);
            dispatchers.put(group, dispatcher);
        }
        return dispatcher;
    }

    /**
     * Queues the download and returns its id; the file goes to savePath once its md5 matches.
     */
    public int startDownload(String url, String savePath, String md5, DownType type, IDownloadDelegate callback) {
        final DownloadTask task = new DownloadTask();
        // The id is taken on the calling thread, so it can be returned at once even though the
        // task is queued later on the handler thread.
        task.taskId = lastId.incrementAndGet();
        task.url = url;
        task.filePath = savePath;
        task.expectedMd5 = md5;
        task.type = type;
        task.listener = callback;
        post(new MessageTask() {
            @Override
            public void run() {
                queue.add(task);
                startNext();
            }
        });
        return task.taskId;
    }

    /**
     * Stops or unqueues the task with this id, whatever its group; its cache stays for a resume.
     */
    public static void cancelGroup(final int taskId) {
        post(new MessageTask() {
            @Override
            public void run() {
                // Since ids are unique, at most one dispatcher holds the task; asking all of them
                // avoids looking up the group.
                for (DownloadDispatcher dispatcher : dispatchers.values()) {
                    dispatcher.cancel(taskId);
                }
            }
        });
    }

    /**
     * Stops every task and empties the queues; the caches stay.
     */
    public static void stopAll() {
        post(new MessageTask() {
            @Override
            public void run() {
                for (DownloadDispatcher dispatcher : dispatchers.values()) {
                    // The queue is emptied first, so the startNext inside cancel finds nothing to
                    // start.
                    dispatcher.queue.clear();
                    if (dispatcher.running != null) {
                        dispatcher.cancel(dispatcher.running.taskId);
                    }
                }
            }
        });
    }

    private static void post(MessageTask task) {
        MessageManager.getInstance().postTo(messageHandler.getHandler(), task);
    }

    private void cancel(int taskId) {
        // Stopping the running task frees the slot at once and starts the next queued task.
        if (running != null && running.taskId == taskId) {
            core.stop();
            running = null;
            startNext();
            return;
        }
        // An id found neither running nor queued is ignored.
        for (Iterator<DownloadTask> it = queue.iterator(); it.hasNext(); ) {
            if (it.next().taskId == taskId) {
                it.remove();
            }
        }
    }

    private void startNext() {
        // Starts a task only when nothing is running, which keeps one task per group.
        if (running == null && !queue.isEmpty()) {
            running = queue.poll();
            // A new core is made for each task, named after the group.
            core = new DownloadCore(context, messageHandler, this, group.name());
            core.start(running);
        }
    }

    /**
     * DownloadCore cleans up after this call, so the next task starts from the queue afterwards.
     */
    @Override
    public void onTaskFinished(DownloadTask task) {
        // A task that was cancelled has already been cleared from running, so its late report
        // cannot free the slot of the task that replaced it.
        if (task == running) {
            running = null;
            post(new MessageTask() {
                @Override
                public void run() {
                    startNext();
                }
            });
        }
    }
}
