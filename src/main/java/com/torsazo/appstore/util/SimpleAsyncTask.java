package com.torsazo.appstore.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single-use task like AsyncTask, run on its own pool; results and progress go to the handler's
 * looper, the main looper by default.
 */
public abstract class SimpleAsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 CPUs: core 5 threads, max 9, extra threads idle out after 1 second.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadFactory THREAD_FACTORY =
        new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
            }
        };
    /**
     * ThreadPoolExecutor only grows past the core size once these 128 slots are full; when both
     * the queue and max threads are full, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
        new LinkedBlockingQueue<>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR
        = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
        POOL_WORK_QUEUE, THREAD_FACTORY);
    private volatile AsyncTask.Status status = AsyncTask.Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    /**
     * Read when results are posted, so setHandler must be called before execute to redirect them.
     */
    private InternalHandler handler = new InternalHandler(Looper.getMainLooper());

    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public Result call() throws Exception {
            // Set before the work starts, so finish() knows call() already posted its own result.
            taskInvoked.set(true);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Returns the result so the FutureTask also stores it for get().
            return postResult(doInBackground(params));
        }
    };
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // Runs after normal completion or cancellation. finish posts only if call() never
                // started, so each run posts exactly one result.
                finish(get());
            } catch (InterruptedException e) {
                Log.w("SimpleAsyncTaskTask", e);
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown here, on the thread that completes
                // the future.
                throw new RuntimeException("An error occured while executing doInBackground()",
                    e.getCause());
            } catch (CancellationException e) {
                // Cancelled before or during the run: the result is null, and it is posted only if
                // call() never ran.
                finish(null);
            }
        }
    };

    protected abstract Result doInBackground(Params... params);

    public final SimpleAsyncTask<Params, Progress, Result> execute(Params... params) {

        if (status != AsyncTask.Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                        + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                        + " the task has already been executed "
                        + "(a task can be executed only once)");
            }
        }

        // Set before onPreExecute, so calling execute again from inside it throws.
        status = AsyncTask.Status.RUNNING;

        onPreExecute();

        // Set before submission; the executor hand-off makes it visible to the worker thread.
        worker.params = params;
        THREAD_POOL_EXECUTOR.execute(future);
        return this;
    }

    public void setHandler(Handler handler) {
        this.handler = new InternalHandler(handler.getLooper());
    }

    private void finish(Result result) {
        if (!taskInvoked.get()) {
            // cancelled, post result
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = handler.obtainMessage(MESSAGE_POST_RESULT,
            new AsyncResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Runs on the thread calling {@link #execute} before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    /**
     * <p>Runs on the handler's thread (the main thread by default) after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p/>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     * @see #doInBackground
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the handler's thread after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * <p>Runs on the handler's thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.</p>
     * <p/>
     * <p>By default, calls {@link #onCancelled()}.
     * Subclasses can override this method instead of {@link #onCancelled()}.</p>
     *
     * @param result the result as returned by {@link #doInBackground}, can be <tt>null</tt>
     * @see #onCancelled()
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * <p>Applications should preferably override {@link #onCancelled(Object)}.
     * This method is invoked by the default implementation of
     * {@link #onCancelled(Object)}.</p>
     * <p/>
     * <p>Runs on the handler's thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.</p>
     *
     * @see #onCancelled(Object)
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * Returns <tt>true</tt> if {@link #cancel(boolean)} has been called on this task.
     *
     * @return <tt>true</tt> if this task was cancelled
     *
     * @see #cancel(boolean)
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * <p>Attempts to cancel execution of this task. This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.</p>
     * <p/>
     * <p>Calling this method will result in {@link #onCancelled(Object)} being
     * invoked on the handler's thread after {@link #doInBackground(Object[])}
     * returns. Calling this method guarantees that {@link #onPostExecute(Object)}
     * is not invoked afterwards. After invoking this method, you should check the
     * value returned by {@link #isCancelled()} periodically from
     * {@link #doInBackground(Object[])} to finish the task as early as
     * possible.</p>
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete.
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise.
     *
     * @see #isCancelled()
     */
    @SuppressWarnings({"SameParameterValue"})
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Set before cancelling the future, so finishTask routes even an already-posted result to
        // onCancelled and publishProgress stops sending.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * This method can be invoked from {@link #doInBackground} to
     * publish updates on the handler's thread while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate(Object[])} on the handler's thread.
     *
     * @param values The progress values to update the UI with.
     *
     * @see #onProgressUpdate(Object[])
     * @see #doInBackground(Object[])
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected final void publishProgress(Progress... values) {
        // Progress sent after cancel is dropped.
        if (!isCancelled()) {
            @SuppressWarnings("unchecked")
            Message message = handler.obtainMessage(MESSAGE_POST_PROGRESS,
                new AsyncResult<Progress>(this, values));
            message.sendToTarget();
        }
    }

    private void finishTask(Result result) {
        // Checked when the result is delivered, so a cancel after posting but before delivery
        // still calls onCancelled.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // Set after the callbacks; any later execute throws.
        status = AsyncTask.Status.FINISHED;
    }

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Static, so it holds no task reference; each message carries its task in obj.
     */
    private static class InternalHandler extends Handler {
        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            AsyncResult result = (AsyncResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finishTask(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class AsyncResult<Data> {
        final SimpleAsyncTask<?, ?, ?> task;
        final Data[] data;

        /**
         * Varargs: a Progress array passed in becomes data as it is, while a single result is
         * wrapped in a new array.
         */
        AsyncResult(SimpleAsyncTask<?, ?, ?> task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
}
