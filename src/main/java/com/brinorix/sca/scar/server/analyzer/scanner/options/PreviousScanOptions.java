package com.brinorix.sca.scar.server.analyzer.scanner.options;

/**
 * Options of the previous-BOM scanner: the id of the BOM to match against.
 */
public class PreviousScanOptions extends ScanOptions {

    private String previousId;

    /**
     * The no-argument constructor is for bean-style reading; previousId stays null.
     */
    public PreviousScanOptions() {
    }

    public PreviousScanOptions(final String previousId) {
        this.previousId = previousId;
    }

    public String getPreviousId() {
        return previousId;
    }

    public void setPreviousId(final String previousId) {
        this.previousId = previousId;
    }
}
