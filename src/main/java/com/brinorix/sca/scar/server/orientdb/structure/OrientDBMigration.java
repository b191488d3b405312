/*
 * Contract for a migration step: its target database, a session flag, and the run action.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.db.ODatabaseSession;

public interface OrientDBMigration {
    boolean useSession();

    String database();

    void run(final ODatabaseSession db);
}
