package com.brinorix.sca.scar.server.orientdb.domain;

/**
 * Marker of the visitors of {@link Vertex} types.
 */
public interface VertexVisitor {
}
