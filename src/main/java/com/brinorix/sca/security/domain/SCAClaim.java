/*
 * Immutable name and value pair; both are fixed in the constructor and may be null, since nothing
 * checks them.
 */
package com.brinorix.sca.security.domain;

/**
 * One named claim of a token.
 */
public class SCAClaim {

    private final String name;
    private final String value;

    public SCAClaim(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
