package com.brinorix.sca.scar.server.orientdb.structure;

import com.brinorix.sca.scar.server.orientdb.domain.Document;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Optional;

/**
 * A plain document class, and how to wrap its documents in their domain type.
 */
public interface DClassDefinition extends ClassDefinition {

    <DOMAIN extends Document> DOMAIN newInstance(ODocument document);

    /**
     * Narrowed so a document class's parent is a document class too.
     */
    @Override
    Optional<DClassDefinition> parent();
}
