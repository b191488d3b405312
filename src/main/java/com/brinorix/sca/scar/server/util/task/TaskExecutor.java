/*
 * Admits work up to a fixed count of concurrently running tasks. Each accepted task is registered
 * under a random UUID, handed to the shared ExecutorService, and removed once it ends. Listeners
 * are told about task updates, task completion, and the executor switching between busy and free.
 * The task map is guarded by the instance monitor, while listener calls are made outside it.
 */
package com.brinorix.sca.scar.server.util.task;

import com.brinorix.sca.scar.server.util.exception.ExecutorBusyException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Runs at most {@code parallel} tasks at a time on a shared {@link ExecutorService}; more work is
 * refused with {@link ExecutorBusyException}. Only running tasks are held.
 */
public class TaskExecutor<T extends Task> {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(TaskExecutor.class);

    private final ExecutorService executorService;
    private final int parallel;
    /**
     * Running tasks by execution id, guarded by this; insertion order keeps start order in the
     * copies returned by getTasks.
     */
    private final Map<String, T> tasks = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a listener can be added while a notification is iterating.
     */
    private final List<TaskEventListener> listeners = new CopyOnWriteArrayList<>();

    public TaskExecutor(ExecutorService executorService, int parallel) {
        this.executorService = Objects.requireNonNull(executorService);
        this.parallel = parallel;
    }

    public void addListener(TaskEventListener listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    public synchronized boolean isBusy() {
        // With parallel 2, two running entries make this true. A parallel of zero or less makes
        // every execute call fail.
        return tasks.size() >= parallel;
    }

    /**
     * @return a copy of the running tasks by execution id
     */
    public synchronized Map<String, T> getTasks() {
        return new LinkedHashMap<>(tasks);
    }

    /**
     * @return the execution id of the accepted work
     * @throws ExecutorBusyException when {@code parallel} tasks are already running
     */
    public String execute(TaskRunnable<T> runnable) {
        final String executionId = UUID.randomUUID().toString();
        final T task;
        final boolean busy;
        // The check, the prepare and the insert share one lock, so two callers cannot both take
        // the last free slot.
        synchronized (this) {
            if (isBusy()) {
                throw new ExecutorBusyException();
            }
            task = runnable.prepare(executionId);
            tasks.put(executionId, task);
            // Recomputed after the insert. With parallel 2 and one task running, the new entry
            // makes the executor busy, and only this caller announces the change.
            busy = isBusy();
        }
        // prepare may return null; the work still runs, but it gets no update hook.
        if (task != null) {
            task.setUpdateHook(() -> notifyListeners(l -> l.update(task)));
        }
        if (busy) {
            notifyListeners(l -> l.updateExecutorStatus(true));
        }
        try {
            executorService.execute(() -> run(executionId, task, runnable));
        } catch (RejectedExecutionException e) {
            synchronized (this) {
                tasks.remove(executionId);
            }
            if (busy) {
                notifyListeners(l -> l.updateExecutorStatus(false));
            }
            throw e;
        }
        return executionId;
    }

    private void run(String executionId, T task, TaskRunnable<T> runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            // The failure is logged and not rethrown, so it never reaches the pool thread.
            LOGGER.warn(String.format("Task %s failed: %s", executionId, t.getMessage()));
        } finally {
            final boolean wasBusy;
            // Busy is read before the removal, so free status is announced only by the task whose
            // end drops the count below parallel.
            synchronized (this) {
                wasBusy = isBusy();
                tasks.remove(executionId);
            }
            notifyListeners(l -> l.finish(task));
            if (wasBusy) {
                notifyListeners(l -> l.updateExecutorStatus(false));
            }
        }
    }

    private void notifyListeners(Consumer<TaskEventListener> notification) {
        listeners.forEach(listener -> {
            try {
                notification.accept(listener);
            } catch (RuntimeException e) {
                LOGGER.warn(String.format("Task listener failed: %s", e.getMessage()));
            }
        });
    }
}
