package com.brinorix.sca.scar.server.risk;

/**
 * How far a component's version is behind its latest release, from worst to best, then UNKNOWN.
 * OUTDATED: the latest release itself is about five years old. HIGH, MEDIUM, LOW, UPTODATE: the
 * distance computed by ObsolescenceComputer. The order is the sort key stored with a component.
 */
public enum ObsolescenceLevel {
    /**
     * UNKNOWN sorts last, after even UPTODATE.
     */
    OUTDATED(0),
    HIGH(1),
    MEDIUM(2),
    LOW(3),
    UPTODATE(4),
    UNKNOWN(5);

    /**
     * Explicit rather than ordinal(), so the stored key survives reordering the constants.
     */
    private final int order;

    ObsolescenceLevel(final int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
