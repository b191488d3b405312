/*
 * Narrows ClassDefinition to vertex classes, whose parent is another vertex class, and adds the
 * factory that wraps a vertex document in its domain Vertex type. The System enum stands for
 * OrientDB's built-in V class at the root of that hierarchy.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

/**
 * A vertex class, and how to wrap its documents in their domain type.
 */
public interface VClassDefinition extends ClassDefinition {

    <DOMAIN extends Vertex<?>> DOMAIN newInstance(OVertexDocument vertexDocument);

    @Override
    Optional<VClassDefinition> parent();

    /**
     * The OrientDB base vertex class.
     */
    enum System implements VClassDefinition {
        V;

        @Override
        public <DOMAIN extends Vertex<?>> DOMAIN newInstance(OVertexDocument vertexDocument) {
            // The base class has no domain type, so wrapping one of its documents fails on every
            // call.
            throw new UnsupportedOperationException("no domain type for the system class " + name());
        }

        @Override
        public OClass describe(ODatabaseSession session) {
            // Looked up by the constant's name, never created here.
            return session.getClass(name());
        }

        @Override
        public Optional<VClassDefinition> parent() {
            return Optional.empty();
        }
    }
}
