package com.brinorix.sca.scar.server.orientdb.domain;

import com.brinorix.sca.scar.server.orientdb.structure.DClassDefinition;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.Serializable;
import java.util.Optional;

/**
 * Base for domain objects backed by a plain OrientDB document (the document counterpart of
 * {@link Vertex}). The document's class name must match definition().name().
 */
public abstract class Document implements Serializable {

    /**
     * Final: a Document wraps one ODocument for its whole life.
     */
    private final ODocument document;

    protected Document() {
        // definition() is called from the constructor: subclasses must not depend on their fields.
        this.document = new ODocument(definition().name());
    }

    protected Document(final ODocument document) {
        // Null, a document of another class, or one the hook refuses all end in the exception from
        // Suppliers.illegalArgument.
        this.document = Optional.ofNullable(document)
                .filter(d -> definition().name().equals(d.getClassName()))
                .filter(this::isValid)
                .orElseThrow(Suppliers.illegalArgument("invalid document or document type"));
    }

    public String getId() {
        // For an unsaved document this is OrientDB's temporary identity.
        return this.getORID().toString();
    }

    public ORID getORID() {
        return this.document.getIdentity();
    }

    public final ODocument getDocument() {
        return this.document;
    }

    public final Boolean isValid() {
        // Checked again, as the document's class or content may have changed since construction.
        return this.isValid(this.document) && definition().name().equals(this.document.getClassName());
    }

    public abstract DClassDefinition definition();

    /**
     * Hook for subclasses; called during construction before subclass fields are set.
     */
    protected Boolean isValid(final ODocument document) {
        return true;
    }
}
