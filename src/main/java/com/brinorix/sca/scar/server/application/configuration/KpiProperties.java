/*
 * Holds the executor settings for recompute. It starts as a new TaskExecutorProperties with
 * parallel 1, so it is non-null unless a setter stores null.
 */
package com.brinorix.sca.scar.server.application.configuration;

public class KpiProperties {

    private TaskExecutorProperties recompute = new TaskExecutorProperties();

    public TaskExecutorProperties getRecompute() {
        return recompute;
    }

    public void setRecompute(final TaskExecutorProperties recompute) {
        this.recompute = recompute;
    }
}
