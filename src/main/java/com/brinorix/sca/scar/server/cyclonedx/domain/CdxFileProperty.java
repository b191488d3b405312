package com.brinorix.sca.scar.server.cyclonedx.domain;

import org.jetbrains.annotations.Nullable;

/**
 * The list of properties for {@link org.cyclonedx.model.Component.Type#FILE} files.
 */
public enum CdxFileProperty implements CdxProperty {
    /**
     * Property names for file components; they are written verbatim into the BOM, so renaming one
     * changes the output.
     */
    PATH("Path"),
    EXTENSION("Extension"),
    SIZE("Size");

    /**
     * The name of the property, as will be outputted in standard CycloneDX BOM.
     */
    private final String propName;

    CdxFileProperty(String propName) {
        this.propName = propName;
    }

    /**
     * Matching is case-sensitive on the output name and returns null when nothing matches.
     */
    @Nullable
    public static CdxFileProperty from(String propName) {
        for (CdxFileProperty property : CdxFileProperty.values()) {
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
