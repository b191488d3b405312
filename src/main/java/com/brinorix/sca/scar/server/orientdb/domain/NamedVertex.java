package com.brinorix.sca.scar.server.orientdb.domain;

import com.brinorix.sca.scar.server.orientdb.structure.PropertyDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A vertex with a "name" property (the schema property is added by the class definitions).
 */
public abstract class NamedVertex extends Vertex<SCArVertexVisitor> {

    protected NamedVertex(final String name) {
        // The empty-name rule of setName applies here too, so the vertex may start without a name.
        super();
        setName(name);
    }

    protected NamedVertex(final OVertexDocument vertex) {
        // Keeps whatever name the stored vertex has; none is set.
        super(vertex);
    }

    public String getName() {
        // Null when no name is stored, as after setting an empty one.
        return getPropertyOrNull(PropertyDefinition.NAME);
    }

    /**
     * An empty name is not stored.
     */
    public void setName(final String name) {
        setProperty(PropertyDefinition.NAME, name, Predicates.notEmptyString());
    }
}
