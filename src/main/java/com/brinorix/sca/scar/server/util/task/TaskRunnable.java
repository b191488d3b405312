package com.brinorix.sca.scar.server.util.task;

import java.util.Objects;
import java.util.function.Function;

/**
 * The work of a task. The task itself is given, or made from the execution id by a factory, when the
 * executor accepts the work; {@link #getPrepared()} then returns it.
 */
public abstract class TaskRunnable<T extends Task> implements Runnable {

    private final Function<String, T> factory;
    /**
     * Set in prepare before the work is handed to the ExecutorService, so run() sees it.
     * getPrepared returns null before acceptance.
     */
    private T prepared;

    /**
     * The parameter is a plain {@link Task} (the caller's type argument makes it a T), so that a
     * factory given as a constructor reference ({@code new TaskRunnable<>(X::new)}) is not ambiguous.
     */
    @SuppressWarnings("unchecked")
    protected TaskRunnable(Task task) {
        // The same instance is returned for every execution id. A wrong type is only noticed when
        // the task is used as a T.
        this.factory = executionId -> (T) task;
    }

    protected TaskRunnable(Function<String, T> factory) {
        this.factory = Objects.requireNonNull(factory);
    }

    T prepare(String executionId) {
        this.prepared = factory.apply(executionId);
        return this.prepared;
    }

    public T getPrepared() {
        return prepared;
    }
}
