package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The parts of a CycloneDX BOM (JSON or XML) that the importer reads. Other members are ignored.
 */
@Getter
@Setter
public class CdxSbom {

    private List<CdxComponent> components;
    private List<CdxVulnerability> vulnerabilities;
}
