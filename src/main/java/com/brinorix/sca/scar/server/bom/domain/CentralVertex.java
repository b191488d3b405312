/*
 * Typed wrapper for the VCentral vertex class. One constructor builds it with no loaded document
 * and the other wraps a loaded document.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * The single central vertex, holding the catalog and the default license policy through its edges.
 */
public class CentralVertex extends Vertex<SCArVertexVisitor> {

    public CentralVertex() {
        super();
    }

    public CentralVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VCentral;
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        // Double dispatch: this type selects the visitor's CentralVertex overload at compile time.
        visitor.visit(this);
    }
}
