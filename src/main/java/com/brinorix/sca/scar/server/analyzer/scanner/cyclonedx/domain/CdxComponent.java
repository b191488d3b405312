package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A CycloneDX component. The type is kept as text ("library", "file", ...). In XML, type and
 * bom-ref are attributes.
 */
@Getter
@Setter
public class CdxComponent {

    private String type;
    @JsonProperty("bom-ref")
    private String bomRef;
    private String name;
    private String version;
    private String description;
    private String copyright;
    private List<CdxHash> hashes;
    /**
     * "licenses" is read by CdxLicenseChoice's own deserializer, which accepts both the JSON array
     * form and the XML object form.
     */
    @JsonProperty("licenses")
    private CdxLicenseChoice licenseChoice;
    private List<CdxComponentExtRef> externalReferences;
    private List<CdxProperty> properties;
    /**
     * Nested sub-components of the same shape, so this tree can be any depth.
     */
    private List<CdxComponent> components;
}
