/*
 * Holds bill-of-materials preferences as a mutable bean. It carries a type string plus flags for
 * moving split and merged components and for default license and linked-component propagation. The
 * no-argument constructor leaves every field at its default.
 */
package com.brinorix.sca.scar.server.preference.domain;

public class BomPreferences {
    private String type;
    private boolean moveSplitComponents;
    private boolean moveMergedComponents;
    private boolean defaultComponentLicensePropagation;
    private boolean defaultFileLicensePropagation;
    /**
     * Boxed, unlike the other flags, so it stays null until set and an unset value can be told
     * apart from false.
     */
    private Boolean defaultLinkedComponentPropagation;

    public BomPreferences() {
    }

    /**
     * Sets only the type; the primitive flags start as false and the linked-component flag stays
     * null.
     */
    public BomPreferences(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isMoveSplitComponents() {
        return moveSplitComponents;
    }

    public boolean isMoveMergedComponents() {
        return moveMergedComponents;
    }

    public boolean isDefaultComponentLicensePropagation() {
        return defaultComponentLicensePropagation;
    }

    public boolean isDefaultFileLicensePropagation() {
        return defaultFileLicensePropagation;
    }

    public Boolean getDefaultLinkedComponentPropagation() {
        return defaultLinkedComponentPropagation;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setMoveSplitComponents(final boolean moveSplitComponents) {
        this.moveSplitComponents = moveSplitComponents;
    }

    public void setMoveMergedComponents(final boolean moveMergedComponents) {
        this.moveMergedComponents = moveMergedComponents;
    }

    public void setDefaultComponentLicensePropagation(final boolean defaultComponentLicensePropagation) {
        this.defaultComponentLicensePropagation = defaultComponentLicensePropagation;
    }

    public void setDefaultFileLicensePropagation(final boolean defaultFileLicensePropagation) {
        this.defaultFileLicensePropagation = defaultFileLicensePropagation;
    }

    public void setDefaultLinkedComponentPropagation(final Boolean defaultLinkedComponentPropagation) {
        this.defaultLinkedComponentPropagation = defaultLinkedComponentPropagation;
    }
}
