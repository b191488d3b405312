package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.core.db.SCArOrientDBMigration;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;

/**
 * Migration performed on system preset at DB initialization.
 */
public abstract class DatabaseInitializer extends SCArOrientDBMigration {

	/**
	 * This type only narrows SCArOrientDBMigration to the initialization step and adds no
	 * behaviour of its own.
	 */
	public DatabaseInitializer(final RemoteDatabase database) {

		super(database);
	}
}
