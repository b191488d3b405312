package com.brinorix.sca.scar.server.util.task;

/**
 * Told about the tasks of a {@link TaskExecutor}.
 */
public interface TaskEventListener {

    <T extends Task> void finish(T task);

    <T extends Task> void update(T task);

    /**
     * @param executorStatus true when the executor became busy, false when it can take work again
     */
    void updateExecutorStatus(boolean executorStatus);
}
