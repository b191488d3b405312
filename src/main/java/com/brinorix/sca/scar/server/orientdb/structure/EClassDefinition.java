/*
 * Narrows ClassDefinition to edge classes, so parent() yields another edge class, and supplies
 * OrientDB's built-in edge class as the root.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import java.util.Optional;

/**
 * An edge class.
 */
public interface EClassDefinition extends ClassDefinition {

    @Override
    Optional<EClassDefinition> parent();

    /**
     * The OrientDB base edge class.
     */
    enum System implements EClassDefinition {
        E;

        @Override
        public OClass describe(ODatabaseSession session) {
            // Only looks the class up by the constant's name; it is never created here.
            return session.getClass(name());
        }

        @Override
        public Optional<EClassDefinition> parent() {
            return Optional.empty();
        }
    }
}
