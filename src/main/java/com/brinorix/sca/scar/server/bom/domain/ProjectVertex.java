/*
 * Typed wrapper for VProject records, named through NamedVertex. One constructor builds a project
 * from a name, and the other wraps a loaded document.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A project vertex, identified by its name; its BOMs hang from it through EVersion edges.
 */
public class ProjectVertex extends NamedVertex {

    public ProjectVertex(String name) {
        super(name);
    }

    public ProjectVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        // Ties this wrapper to the VProject class definition.
        return BOMClassDefinition.V.VProject;
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        // Double dispatch to the visitor's ProjectVertex overload.
        visitor.visit(this);
    }
}
