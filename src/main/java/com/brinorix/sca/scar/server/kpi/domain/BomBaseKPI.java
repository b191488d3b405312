package com.brinorix.sca.scar.server.kpi.domain;

import com.brinorix.sca.scar.server.util.task.Task;

/**
 * Task recomputing KPIs of one or more BOMs in the background.
 */
public class BomBaseKPI extends Task {
    /**
     * The id the task was created with; it is never changed.
     */
    private final String id;

    public BomBaseKPI(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
