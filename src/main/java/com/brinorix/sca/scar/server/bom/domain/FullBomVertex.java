/*
 * Wraps a BOM's record together with the product, project, EVersion edge and license policy loaded
 * with it, so callers get the BOM's whole context in one object. The related objects are held only
 * in fields of this wrapper and are not written to the record.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

/**
 * A BOM with the product, project, version edge and license policy it hangs from.
 */
public class FullBomVertex extends BomVertex {

    private final ProductVertex product;
    private final ProjectVertex project;
    private final OEdge version;
    private final LicensePolicyVertex licensePolicy;

    public FullBomVertex(BomVertex bom, ProductVertex product, ProjectVertex project, OEdge version,
                         LicensePolicyVertex licensePolicy) {
        // A null BOM, or one without a vertex, throws IllegalArgumentException. The
        // record-wrapping constructor keeps the stored catalog flag.
        super(Optional.ofNullable(bom)
                .map(Vertex::getVertex)
                .map(OVertexDocument.class::cast)
                .orElseThrow(IllegalArgumentException::new));
        // None of the four related values is checked. Each may be null and is returned as given.
        this.product = product;
        this.project = project;
        this.version = version;
        this.licensePolicy = licensePolicy;
    }

    public ProductVertex getProduct() {
        return product;
    }

    public ProjectVertex getProject() {
        return project;
    }

    /**
     * The EVersion edge from the project; its "name" property is the version label.
     */
    public OEdge getVersion() {
        // The version label is read from the edge itself; it is not copied into a String field
        // here.
        return version;
    }

    public LicensePolicyVertex getLicensePolicy() {
        return licensePolicy;
    }
}
