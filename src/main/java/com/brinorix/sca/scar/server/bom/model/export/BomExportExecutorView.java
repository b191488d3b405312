package com.brinorix.sca.scar.server.bom.model.export;

/**
 * State of the export executor: available when it can take a new export.
 */
public class BomExportExecutorView {
    /**
     * Fixed at construction: the flag is final and has no setter.
     */
    private final boolean available;

    public BomExportExecutorView(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
