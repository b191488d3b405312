package com.brinorix.sca.scar.server.core.model;

/**
 * A {@link View} that also carries a display name.
 */
public class NamedView extends View {

    private String name;

    /**
     * name has no setter, so it is fixed at construction.
     */
    public NamedView(String originalId, String id, String name) {
        super(originalId, id);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
