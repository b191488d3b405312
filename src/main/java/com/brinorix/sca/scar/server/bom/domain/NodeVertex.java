package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A node of a BOM folder tree: either a folder or a file.
 */
public abstract class NodeVertex extends NamedVertex {

    protected NodeVertex(String name) {
        super(name);
    }

    protected NodeVertex(OVertexDocument vertex) {
        super(vertex);
    }

    /**
     * Tells the two node kinds apart: true for FolderVertex, false for FileVertex.
     */
    public abstract boolean isFolder();
}
