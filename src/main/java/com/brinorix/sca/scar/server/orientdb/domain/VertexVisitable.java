package com.brinorix.sca.scar.server.orientdb.domain;

/**
 * Accepts a visitor, calling the visit overload of its own type.
 */
public interface VertexVisitable<V extends VertexVisitor> {

    /**
     * V ties each vertex hierarchy to its own visitor type.
     */
    void accept(V visitor);
}
