/*
 * Runs one Loadable at a time through a ServiceExecutor and keeps the current LoadTask and the
 * last fatal error. startLoading builds a LoadTask bound to the calling thread's Looper and starts
 * it. While loadTask is set, isLoading is true and another start fails its state check.
 * cancelLoading cancels the current task. release cancels any task, queues an optional release
 * callback and shuts down the executor's service.
 */
package app.buffer;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.Executors;

import load.RetryPolicy;
import callbacks.ReleaseRunnable;
import support.TaskHandler;
import common.Assertions;
import common.NamedThreadFactory;

public final class Loader {
    public static final RetryPolicy RETRY = new RetryPolicy(0, -9223372036854775807L, false);
    public static final RetryPolicy DONT_RETRY = new RetryPolicy(2, -9223372036854775807L, false);
    public static final RetryPolicy DONT_RETRY_FATAL = new RetryPolicy(3, -9223372036854775807L, false);
    public final ServiceExecutor executor;
    public LoadTask loadTask;
    public IOException fatalError;

    /**
     * Requires a load in progress, because checkNotNull fails when no task is set. It passes false
     * to cancel, unlike release, which passes true.
     */
    public final void cancelLoading() {
        LoadTask loadTask = this.loadTask;
        Assertions.checkNotNull(loadTask);
        loadTask.cancel(false);
    }

    public final boolean isLoading() {
        return this.loadTask != null;
    }

    public final void release(ReleaseCallback releaseCallback) {
        LoadTask loadTask = this.loadTask;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        ServiceExecutor serviceExecutor = this.executor;
        // The callback is queued before shutdown, so it still runs after the work already
        // submitted.
        if (releaseCallback != null) {
            serviceExecutor.execute(new ReleaseRunnable(4, releaseCallback));
        }
        TaskHandler taskHandler = serviceExecutor.listener;
        serviceExecutor.service.shutdown();
    }

    public final void startLoading(Loadable loadable, Callback callback, int retryCount) {
        // The calling thread must have a Looper, and the task is bound to it.
        Looper mainLooper = Looper.myLooper();
        Assertions.checkNotNull(mainLooper);
        // Clearing this keeps a previous failure from carrying into the new load.
        this.fatalError = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LoadTask loadtask = new LoadTask(this, mainLooper, loadable, callback, retryCount, elapsedRealtime);
        Assertions.checkState(this.loadTask == null);
        this.loadTask = loadtask;
        loadtask.start();
    }

    public Loader(String threadName) {
        // The executor is single-threaded, so loads run one after another on a thread whose name
        // ends with threadName.
        this(new ServiceExecutor(Executors.newSingleThreadExecutor(new NamedThreadFactory("ExoPlayer:Loader:".concat(threadName))), new TaskHandler(6)));
    }

    public Loader(ServiceExecutor serviceExecutor) {
        this.executor = serviceExecutor;
    }
}
