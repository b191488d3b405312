package com.brinorix.sca.scar.server.core.db.migration;

import com.brinorix.sca.scar.server.core.db.SCArOrientDBMigration;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;

/**
 * Migration performed on an already initialized database, at each start.
 */
public abstract class DatabaseMigration extends SCArOrientDBMigration {

	/**
	 * Only passes the database on; subclasses such as V1_UpdateRoles add their own DAOs.
	 */
	public DatabaseMigration(final RemoteDatabase database) {

		super(database);
	}
}
