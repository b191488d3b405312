package com.brinorix.sca.scar.server.util.task;

/**
 * Base of the tasks run by a {@link TaskExecutor}. A running task calls {@link #update()} when its
 * state changed, so that the listeners of its executor are told.
 */
public class Task {

    /**
     * Volatile because the executor sets the hook on one thread and the task calls it from
     * another. The no-op default makes an update() before acceptance harmless.
     */
    private volatile Runnable updateHook = () -> { };

    void setUpdateHook(Runnable updateHook) {
        this.updateHook = updateHook;
    }

    public void update() {
        updateHook.run();
    }
}
