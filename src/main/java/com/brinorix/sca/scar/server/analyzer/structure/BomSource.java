package com.brinorix.sca.scar.server.analyzer.structure;

/**
 * Where a component of a scanned BOM comes from. The name is what gets stored on the component
 * vertex.
 */
public enum BomSource {
    /**
     * The constant names are stored, so renaming one changes what is written.
     */
    LOCAL,
    PREVIOUS,
    CATALOG,
    SCA,
    IMPORT
}
