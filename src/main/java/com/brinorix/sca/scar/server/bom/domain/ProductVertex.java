/*
 * Typed wrapper for VProduct records, named through NamedVertex. One constructor builds a product
 * from a name, and the other wraps a loaded document.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A product vertex, identified by its name; its projects hang from it through ELink edges.
 */
public class ProductVertex extends NamedVertex {

    public ProductVertex(String name) {
        super(name);
    }

    public ProductVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        // Ties this wrapper to the VProduct class definition.
        return BOMClassDefinition.V.VProduct;
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        // Double dispatch to the visitor's ProductVertex overload.
        visitor.visit(this);
    }
}
