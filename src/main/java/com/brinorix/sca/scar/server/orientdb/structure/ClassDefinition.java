package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import java.util.Optional;

/**
 * A schema class: its name, its parent class, and how to create it in a database.
 */
public interface ClassDefinition {

    /**
     * Must match the class name of the documents, as Document checks.
     */
    String name();

    /**
     * Creates the class (and what it needs) if it does not exist yet; safe to run on every start.
     */
    OClass describe(ODatabaseSession session);

    /**
     * Empty for a class with no parent here, such as the system base classes.
     */
    Optional<? extends ClassDefinition> parent();
}
