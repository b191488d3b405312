package com.brinorix.sca.scar.server.analyzer.scanner.options;

/**
 * Options of the SCA scanner: how SCA matches are grouped into components.
 */
public class ScaScanOptions extends ScanOptions {

    public enum ScaLevelType {
        /** One component per SCA project. */
        FULL_DETECT,
        /** Every match goes into a single "Found in SCA" component. */
        OS_DETECT,
        /** As FULL_DETECT, but weak matches are collapsed into "Found in SCA". */
        COMMON_DETECT
    }

    /**
     * Defaults to FULL_DETECT, and the no-argument constructor keeps that default.
     */
    private ScaLevelType scaLevel = ScaLevelType.FULL_DETECT;

    public ScaScanOptions() {
    }

    /**
     * Passing null stores null; there is no fallback to FULL_DETECT.
     */
    public ScaScanOptions(final ScaLevelType scaLevel) {
        this.scaLevel = scaLevel;
    }

    public ScaLevelType getScaLevel() {
        return scaLevel;
    }

    public void setScaLevel(final ScaLevelType scaLevel) {
        this.scaLevel = scaLevel;
    }
}
