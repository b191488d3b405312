/*
 * Holds one parallelism setting, defaulting to 1. As an Integer, it can also be set to null.
 */
package com.brinorix.sca.scar.server.application.configuration;

public class TaskExecutorProperties {

    private Integer parallel = 1;

    public Integer getParallel() {
        return parallel;
    }

    public void setParallel(final Integer parallel) {
        this.parallel = parallel;
    }
}
