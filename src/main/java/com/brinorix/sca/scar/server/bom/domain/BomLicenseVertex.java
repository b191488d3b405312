/*
 * Wraps an existing license record together with the compliance level it has under a BOM's license
 * policy. It reuses the license's underlying document instead of building a new vertex.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

/**
 * A license with its compliance level under the license policy of a BOM.
 */
public class BomLicenseVertex extends LicenseVertex {

    private final ComplianceLevel complianceLevel;

    public BomLicenseVertex(LicenseVertex license, ComplianceLevel complianceLevel) {
        // A null license, or one with no underlying vertex, leaves the Optional empty and throws
        // IllegalArgumentException, so a detached wrapper is never built.
        super(Optional.ofNullable(license)
                .map(Vertex::getVertex)
                .map(OVertexDocument.class::cast)
                .orElseThrow(IllegalArgumentException::new));
        // A null level is replaced by UNKNOWN, so getComplianceLevel never returns null.
        this.complianceLevel = Optional.ofNullable(complianceLevel).orElse(ComplianceLevel.UNKNOWN);
    }

    public ComplianceLevel getComplianceLevel() {
        return complianceLevel;
    }
}
