package com.brinorix.sca.scar.server.bom.domain;

/**
 * Amount of data written by an export: FULL adds the extra properties to CycloneDX libraries and
 * files, MINIMAL keeps only their basic fields.
 */
public enum BomExportData {
    /**
     * Listed from the least to the most data written.
     */
    MINIMAL,
    FULL
}
