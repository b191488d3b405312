package com.brinorix.sca.scar.server.cyclonedx.domain;

/**
 * The list of properties for CycloneDX metadata ({@link org.cyclonedx.model.Metadata}).
 */
public enum CdxMetadataProperty implements CdxProperty {
    /**
     * Metadata property names written verbatim into the BOM; this enum has no lookup by name.
     */
    REVIEW_STEP("Review_step"),
    SOURCE_PATH("Source_path");

    /**
     * The name of the property, as will be outputted in standard CycloneDX BOM.
     */
    private final String propName;

    CdxMetadataProperty(String propName) {
        this.propName = propName;
    }

    @Override
    public String getPropName() {
        return propName;
    }
}
