package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.util.task.Task;

/**
 * Task deleting the BOM of a product, project and version; sent as is when it finishes.
 */
public class BomDelete extends Task {
    private final String product;
    private final String project;
    private final String version;

    /**
     * Only holds the coordinates; nothing here checks them, so null or empty parts reach the task
     * as given.
     */
    public BomDelete(String product, String project, String version) {
        this.product = product;
        this.project = project;
        this.version = version;
    }

    public String getProduct() {
        return product;
    }

    public String getProject() {
        return project;
    }

    public String getVersion() {
        return version;
    }
}
