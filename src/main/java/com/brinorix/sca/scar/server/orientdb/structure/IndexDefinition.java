package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.index.OIndex;

/**
 * An index: its name and how to create it in a database.
 */
public interface IndexDefinition {

    /**
     * Unique within a database, as OrientDB index names are.
     */
    String name();

    /**
     * Returns the index, creating it if it does not exist yet.
     */
    OIndex describe(ODatabaseSession session);
}
