package com.brinorix.sca.scar.server.preference.domain;

/**
 * A review step of a BOM: its index (stored on the BOM) and its name.
 */
public class ReviewStep {
    /**
     * Null until set; renaming a step leaves BOMs on it, as the index is what they store.
     */
    private Integer index;
    private String name;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
