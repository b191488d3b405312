/*
 * Puts the catalog BOM's record and its license policy in one object. It wraps the same document
 * as the given BOM, so property reads go to that record.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

/**
 * The catalog BOM with its license policy.
 */
public class CatalogBomVertex extends BomVertex {

    private final LicensePolicyVertex licensePolicy;

    public CatalogBomVertex(BomVertex bom, LicensePolicyVertex licensePolicy) {
        // A null BOM, or one without a vertex, throws IllegalArgumentException. The
        // record-wrapping constructor runs here, so the stored catalog flag is not reset as the
        // no-argument constructor would.
        super(Optional.ofNullable(bom)
                .map(Vertex::getVertex)
                .map(OVertexDocument.class::cast)
                .orElseThrow(IllegalArgumentException::new));
        // Not checked: a null policy is kept and returned as is.
        this.licensePolicy = licensePolicy;
    }

    public LicensePolicyVertex getLicensePolicy() {
        return licensePolicy;
    }
}
