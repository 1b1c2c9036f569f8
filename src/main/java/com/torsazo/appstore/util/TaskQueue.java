package com.torsazo.appstore.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * A simple task queue which execute incoming task in order. See {@link Handler} for details.
 */
public class TaskQueue {
    /**
     * Tasks run one at a time, in order, on the Looper thread that constructed the queue.
     */
    private LinkedList<Runnable> pendingTasks;
    private MessageQueue messageQueue;
    private QueueHandler handler;

    public TaskQueue() {
        pendingTasks = new LinkedList<Runnable>();
        // The constructing thread must have a Looper; the handler binds to that same thread.
        messageQueue = Looper.myQueue();
        handler = new QueueHandler();
    }

    public void enqueue(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
            // Schedules only when the list goes from empty to one item; otherwise the running
            // chain schedules the next task after each one finishes.
            if (pendingTasks.size() == 1) {
                scheduleNext();
            }
        }
    }

    public void enqueueIdle(Runnable task) {
        enqueue(new IdleTask(task));
    }

    void scheduleNext() {
        if (pendingTasks.size() > 0) {
            // Idle tasks wait until the message queue has nothing else to do; other tasks post a
            // message.
            if (pendingTasks.getFirst() instanceof IdleTask) {
                messageQueue.addIdleHandler(handler);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    private class IdleTask implements Runnable {
        Runnable task;

        IdleTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    @SuppressLint("HandlerLeak")
    private class QueueHandler extends Handler implements MessageQueue.IdleHandler {
        @Override
        public void handleMessage(Message m) {
            Runnable task = null;
            synchronized (pendingTasks) {
                // A wake-up with nothing queued does nothing.
                if (pendingTasks.size() == 0) {
                    return;
                } else {
                    task = pendingTasks.getFirst();
                }
            }
            // Runs outside the lock, so a task can enqueue more tasks without blocking. It stays
            // first in the list until it has run, so such an enqueue schedules no second wake-up.
            task.run();
            synchronized (pendingTasks) {
                pendingTasks.removeFirst();
                scheduleNext();
            }
        }

        @Override
        public boolean queueIdle() {
            handleMessage(null);
            // Returning false removes the idle handler after one task; the next idle task adds it
            // again.
            return false;
        }
    }
}
