package com.brinorix.sca.scar.server.preference.domain;

/**
 * Kinds of BOM having their own preferences; the name is the key in boms.json.
 */
public enum BomType {
    /**
     * Renaming a constant changes the key read from boms.json.
     */
    BOMS,
    CATALOG
}
