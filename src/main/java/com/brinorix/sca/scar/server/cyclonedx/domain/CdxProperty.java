package com.brinorix.sca.scar.server.cyclonedx.domain;

/**
 * A CycloneDX property type, known by the name written in the BOM.
 */
public interface CdxProperty {
    /**
     * The name written as the CycloneDX property name, as in CdxMetadataExporter.addProperty.
     */
    String getPropName();
}
