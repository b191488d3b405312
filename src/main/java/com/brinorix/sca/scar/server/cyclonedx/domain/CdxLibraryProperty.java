/*
 * Lists the CycloneDX properties written for library components. Each constant holds the exact
 * property name text, and from maps that text back to its constant.
 */
package com.brinorix.sca.scar.server.cyclonedx.domain;

import org.jetbrains.annotations.Nullable;

/**
 * The list of properties for library components ({@link org.cyclonedx.model.Component.Type#LIBRARY}).
 */
public enum CdxLibraryProperty implements CdxProperty {
    CATEGORY("Category"),
    OBSOLESCENCE("Obsolescence"),
    SCA_ID("SCA_Id"),
    LATEST_VERSION("Latest_version"),
    ALL_VERSIONS("All_versions"),
    SOURCE("Source"),
    REPOSITORY("Repository"),
    REPOSITORY_TYPE("Repository_type"),
    PATH("Path"),
    FILE_COUNT("File_count"),
    LANGUAGES("Languages"),
    TOPICS("Topics"),
    DECLARED_BY("Declared_by"),
    COMMENTS("Comments");

    /**
     * The name of the property, as will be outputted in standard CycloneDX BOM.
     */
    private final String propName;

    CdxLibraryProperty(String propName) {
        this.propName = propName;
    }

    /**
     * Scans all constants with a case-sensitive equals. An unknown or null name returns null
     * rather than throwing, so callers must check the result.
     */
    @Nullable
    public static CdxLibraryProperty from(String propName) {
        for (CdxLibraryProperty property : CdxLibraryProperty.values()) {
            if (property.propName.equals(propName)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public String getPropName() {
        return propName;
    }

}
