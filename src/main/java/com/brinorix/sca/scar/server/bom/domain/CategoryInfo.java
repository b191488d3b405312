package com.brinorix.sca.scar.server.bom.domain;

/**
 * A category of a BOM (the "ref" of its ECategory edges) with its number of components.
 */
public class CategoryInfo {

    private final String reference;
    /**
     * A boxed Long, so a missing count can arrive as null rather than zero.
     */
    private final Long components;

    public CategoryInfo(String reference, Long components) {
        this.reference = reference;
        this.components = components;
    }

    public String getReference() {
        return reference;
    }

    public Long getComponents() {
        return components;
    }
}
