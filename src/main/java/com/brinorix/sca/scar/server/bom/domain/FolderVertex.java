/*
 * Typed wrapper for VFolder records in a BOM tree. It gets its name from NodeVertex and tells tree
 * code, through isFolder(), that this node is a folder.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A folder of a BOM tree; a BOM root folder is named "/".
 */
public class FolderVertex extends NodeVertex {

    public FolderVertex(String name) {
        super(name);
    }

    public FolderVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VFolder;
    }

    @Override
    public boolean isFolder() {
        // Counterpart of FileVertex returning false, so code walking NodeVertex trees can branch
        // without instanceof.
        return true;
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        visitor.visit(this);
    }
}
