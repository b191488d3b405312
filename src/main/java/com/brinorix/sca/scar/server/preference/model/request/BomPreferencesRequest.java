/*
 * Carries the BOM preference flags a client submits, which the service copies into a fresh
 * BomPreferences for the requested type. All five fields are primitive booleans, so a flag missing
 * from the request reads as false. Because the service replaces the whole stored entry, a missing
 * flag overwrites the saved value with false.
 */
package com.brinorix.sca.scar.server.preference.model.request;

public class BomPreferencesRequest {

    private boolean moveSplitComponents;

    private boolean moveMergedComponents;

    private boolean defaultComponentLicensePropagation;

    private boolean defaultFileLicensePropagation;

    /**
     * Only for Catalog BOM
     */
    private boolean defaultLinkedComponentPropagation;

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

    /**
     * The service reads this flag only when the BOM type is CATALOG and ignores it for every other
     * type.
     */
    public boolean isDefaultLinkedComponentPropagation() {
        return defaultLinkedComponentPropagation;
    }

    public void setMoveSplitComponents(boolean moveSplitComponents) {
        this.moveSplitComponents = moveSplitComponents;
    }

    public void setMoveMergedComponents(boolean moveMergedComponents) {
        this.moveMergedComponents = moveMergedComponents;
    }

    public void setDefaultComponentLicensePropagation(boolean defaultComponentLicensePropagation) {
        this.defaultComponentLicensePropagation = defaultComponentLicensePropagation;
    }

    public void setDefaultFileLicensePropagation(boolean defaultFileLicensePropagation) {
        this.defaultFileLicensePropagation = defaultFileLicensePropagation;
    }

    public void setDefaultLinkedComponentPropagation(boolean defaultLinkedComponentPropagation) {
        this.defaultLinkedComponentPropagation = defaultLinkedComponentPropagation;
    }
}
