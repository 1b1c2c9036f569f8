package com.torsazo.appstore.util;

/**
 * Runs each task on its own worker thread and keeps at most MAX_IDLE (5) finished workers parked
 * for reuse; any others end after their task.
 */
public final class ThreadPool {
    private static final int MAX_IDLE = 5;
    private static WorkerThread[] idleThreads = new WorkerThread[MAX_IDLE];
    private static volatile int idleCount = 0;

    /** A job type. */
    public enum JobType {
        NORMAL, NET, IMMEDIATELY
    }

    /** Executes a given task with the given job type in a background thread. */
    public static void execute(JobType jobType, Runnable task) {
        // Priority stays 0 for every job type, so workers run at the default Android thread
        // priority.
        int priority = 0;
        if (jobType == JobType.NET) {
            // do nothing currently
        }
        WorkerThread worker = obtainWorker();
        worker.assign(task, priority);
    }

    private static WorkerThread obtainWorker() {
        WorkerThread workerThread = null;
        // This unlocked read of the volatile count skips the lock when nothing is parked. It is
        // read again under the lock, because another caller may have taken the last idle worker.
        if (idleCount == 0) {
            workerThread = new WorkerThread();
        } else {
            synchronized (idleThreads) {
                if (idleCount == 0) {
                    workerThread = new WorkerThread();
                } else {
                    // Idle workers form a stack, so the most recently parked one is reused first,
                    // and its slot is cleared.
                    --idleCount;
                    workerThread = idleThreads[idleCount];
                    idleThreads[idleCount] = null;
                }
            }
        }
        return workerThread;
    }

    /** A custom thread representing a single thread in a thread pool. */
    private static final class WorkerThread extends Thread {
        private volatile boolean started;
        private volatile Runnable task;
        private volatile int priority;

        public void assign(Runnable task, int priority) {
            this.task = task;
            this.priority = priority;
            // The first assignment starts the thread; later ones wake it from wait() in run().
            // started is set before start(), as a short task may park the worker for another
            // caller before start() returns.
            if (!started) {
                started = true;
                start();
            } else {
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            boolean isRunning = true;
            while (isRunning) {
                android.os.Process.setThreadPriority(priority);
                task.run();
                if (idleCount < MAX_IDLE) {
                    // The worker holds its own monitor while it parks, so assign's notify cannot
                    // run until wait() has released the monitor.
                    synchronized (this) {
                        synchronized (idleThreads) {
                            // Checked again under the lock; if every slot is taken, the thread
                            // exits instead of parking.
                            if (idleCount < MAX_IDLE) {
                                idleThreads[idleCount] = this;
                                ++idleCount;
                            } else {
                                isRunning = false;
                                break;
                            }
                        }
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            isRunning = false;
                        }
                    }
                } else {
                    break;
                }
            }
            started = false;
        }
    }
}
