package com.brinorix.sca.scar.server.monitoring.domain;

/**
 * The phases of a monitored task: a BOM build scans, saves and computes KPIs; an export exports.
 */
public enum PhaseType {
    /**
     * Declaration order is the iteration order of the EnumMap in ProgressMonitor.
     */
    SCAN, SAVE, COMPUTE_KPI, EXPORT
}
