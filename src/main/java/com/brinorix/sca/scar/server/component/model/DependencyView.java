/*
 * Mutable bean filled through its setters rather than a constructor. Until a setter runs, the
 * three string fields hold null and optional holds false, so readers must allow for unset values.
 */
package com.brinorix.sca.scar.server.component.model;

/**
 * A dependency of a component version, as given by the SCA data API.
 */
public class DependencyView {

    private String name;
    /**
     * A primitive, so an absent flag reads as false and cannot be told apart from an explicit
     * false.
     */
    private boolean optional;
    private String type;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
