/*
 * Adapts an ExecutorService to the plain Executor interface by handing each runnable straight to
 * the wrapped service, alongside a stored TaskHandler.
 */
package app.buffer;

import task.TaskHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ServiceExecutor implements Executor {
    public final ExecutorService service;
    public final TaskHandler listener;

    public ServiceExecutor(ExecutorService service, TaskHandler listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public final void execute(Runnable runnable) {
        // No queueing or wrapping happens here, so threading and rejection follow the wrapped
        // service's own policy.
        this.service.execute(runnable);
    }
}
