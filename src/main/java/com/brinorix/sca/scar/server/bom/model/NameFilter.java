/*
 * Mutable holder of a name and a strict flag; strict stays true until setStrict is called with
 * false.
 */
package com.brinorix.sca.scar.server.bom.model;

public class NameFilter {

    private String name;
    private boolean strict = true;


    public void setName(String name) {
        this.name = name;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String getName() {
        return name;
    }

    public boolean isStrict() {
        return strict;
    }
}
