package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A code snippet declared by a component and part of a file. Snippets are looked up by name and
 * version, a missing version being stored as no value at all.
 */
public class SnippetVertex extends Vertex<SCArVertexVisitor> {

    /**
     * Property names used by the lookups on name and version.
     */
    public static final class Fields {
        public static final String NAME = "name";
        public static final String SCAID = "scaId";
        public static final String VERSION = "version";
    }

    public SnippetVertex(String name) {
        super();
        // An empty name is not stored, so getName() then returns null rather than an empty string.
        setProperty(Fields.NAME, name, Predicates.notEmptyString());
    }

    public SnippetVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VSnippet;
    }

    public String getName() {
        // Unlike the other getters, this returns null when no name is stored.
        return getPropertyOrNull(Fields.NAME);
    }

    public String getScaId() {
        return getProperty(Fields.SCAID, "");
    }

    public void setScaId(String scaId) {
        // An empty scaId is not stored; getScaId() then reads it as empty.
        setProperty(Fields.SCAID, scaId, Predicates.notEmptyString());
    }

    /**
     * Empty, never null, when no version is stored.
     */
    public String getVersion() {
        return getProperty(Fields.VERSION, "");
    }

    /**
     * An empty version is not stored, so the snippet keeps matching "version IS NULL" lookups.
     */
    public void setVersion(String version) {
        setProperty(Fields.VERSION, version, Predicates.notEmptyString());
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        visitor.visit(this);
    }
}
