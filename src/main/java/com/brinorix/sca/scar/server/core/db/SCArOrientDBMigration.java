/*
 * Base for migrations tied to one remote database: it keeps that RemoteDatabase, reports its name
 * as the migration target and, unless a subclass overrides it, asks for a session.
 */
package com.brinorix.sca.scar.server.core.db;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.orientdb.structure.OrientDBMigration;

public abstract class SCArOrientDBMigration implements OrientDBMigration {

	protected final RemoteDatabase database;

	protected SCArOrientDBMigration(final RemoteDatabase database) {

		this.database = database;
	}

	@Override
	public boolean useSession() {

		return true;
	}

	@Override
	public String database() {

		return database.getName();
	}
}
