package com.brinorix.sca.scar.server.bom.model.build;

/**
 * State of the BOM builder: available when it can take a new build.
 */
public class BomBuildExecutorView {

    /**
     * Fixed at construction: the flag is final and has no setter.
     */
    private final boolean available;

    public BomBuildExecutorView(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
