package com.brinorix.sca.scar.server.core.launcher;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.RemoteDatabasePoolBuilder;
import com.brinorix.sca.scar.server.orientdb.configuration.UserConfiguration;
import com.brinorix.sca.scar.server.orientdb.structure.OrientDBMigration;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Priority;

import org.slf4j.Logger;

/**
 * Runs the initializers or migrations of the bom database, in bean order, then marks the server READY.
 * Migrations asking for a session get one opened as the embedded server's root user; the others work
 * through their DAOs. Priority 110: after the browser opens (100), so that a first start, which restarts
 * after creating the schema (the restart never opens the browser), still opens it.
 * A Launcher.RestartException thrown by a migration is passed on untouched.
 */
@Priority(110)
public class DatabaseMigrationLauncher extends NoDestroyLauncher {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(DatabaseMigrationLauncher.class);

	private final RemoteDatabasePoolBuilder poolBuilder;
	private final UserConfiguration root;
	private final List<OrientDBMigration> migrations;
	private final ServerStatusHolder serverStatusHolder;
	private final EmbeddedServer embeddedServer;

	public DatabaseMigrationLauncher(RemoteDatabasePoolBuilder poolBuilder, UserConfiguration root,
	                                 List<OrientDBMigration> migrations, ServerStatusHolder serverStatusHolder,
	                                 EmbeddedServer embeddedServer) {
		this.poolBuilder = poolBuilder;
		this.root = root;
		this.migrations = migrations;
		this.serverStatusHolder = serverStatusHolder;
		this.embeddedServer = embeddedServer;
	}

	@Override
	public void launch() {
		final String database = poolBuilder.getDatabase().getName();
		// Migrations of other databases are skipped; the filter keeps bean order.
		final List<OrientDBMigration> toRun = migrations.stream()
				.filter(m -> database.equals(m.database()))
				.collect(Collectors.toList());

		// The pool is built only when a migration needs a session and is closed once all have run.
		if (toRun.stream().anyMatch(OrientDBMigration::useSession)) {
			try (ODatabasePool pool = poolBuilder.build(root, embeddedServer)) {
				toRun.forEach(m -> run(m, pool));
			}
		} else
			toRun.forEach(m -> run(m, null));

		// Reached only when every migration returned; an exception leaves the status unchanged.
		serverStatusHolder.setStatus(ServerStatusHolder.ServerStatus.READY);
		LOGGER.info("Database '{}' is ready", database);
	}

	private void run(final OrientDBMigration migration, final ODatabasePool pool) {
		LOGGER.info("Running database migration {}", migration.getClass().getSimpleName());
		// Each session-using migration gets its own session, closed right after it; the rest
		// receive null.
		if (migration.useSession()) {
			try (ODatabaseSession session = pool.acquire()) {
				migration.run(session);
			}
		} else
			migration.run(null);
	}
}
