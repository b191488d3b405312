/*
 * Holds the executor settings for builder. The field starts as a new TaskExecutorProperties, so
 * builder has a parallel value of 1 unless configured otherwise.
 */
package com.brinorix.sca.scar.server.application.configuration;

/**
 * Pojo class of the properties 'sca.scar.bom'.
 */
public class BomProperties {

    private TaskExecutorProperties builder = new TaskExecutorProperties();

    public TaskExecutorProperties getBuilder() {
        return builder;
    }

    public void setBuilder(final TaskExecutorProperties builder) {
        this.builder = builder;
    }
}
