/*
 * Holds the state of one BOM build run as a Task. The id, progress monitor and wizard
 * configuration are fixed at construction, and the resulting BomVertex stays unset until setBuilt
 * is called.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.task.Task;

import java.util.Optional;

public class BomBuild extends Task {
    private final String id;
    private final ProgressMonitor monitor;
    private final BomWizardConfiguration configuration;
    /**
     * The only mutable field; it stays null until setBuilt stores a result.
     */
    private BomVertex built;

    public BomBuild(final String id, final ProgressMonitor monitor, final BomWizardConfiguration configuration) {
        this.id = id;
        this.monitor = monitor;
        this.configuration = configuration;
    }

    /**
     * Wraps the possibly unset result, so callers get an empty Optional before setBuilt runs or
     * after it was given null.
     */
    public Optional<BomVertex> getBuilt() {
        return Optional.ofNullable(this.built);
    }

    public String getId() {
        return this.id;
    }

    public ProgressMonitor getMonitor() {
        return this.monitor;
    }

    public BomWizardConfiguration getConfiguration() {
        return this.configuration;
    }

    public void setBuilt(final BomVertex built) {
        this.built = built;
    }
}
