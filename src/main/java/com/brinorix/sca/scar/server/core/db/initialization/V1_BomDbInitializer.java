/*
 * Builds the database schema on first run. When class ERoot is absent, every vertex, edge and
 * index class definition of the BOM, KPI and user modules describes itself through the session, a
 * few properties and indexes are added by SQL command, and Launcher.RestartException is thrown.
 * When ERoot exists it only logs. hasNoIndexes reads the index manager metadata, so each index
 * block runs only when its first index is missing.
 */
package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launcher;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.kpi.structure.KPIClassDefinition;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.orientdb.structure.ClassDefinition;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V1_BomDbInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V1_BomDbInitializer.class);

	public V1_BomDbInitializer(final RemoteDatabase database) {

		super(database);
	}

	@Override
	public void run(final ODatabaseSession session) {

		// The presence of ERoot is the only check; if it exists nothing below runs, even when
		// other classes or indexes are missing.
		if (session.getClass("ERoot") == null) {
			// The schema goes first because the CREATE PROPERTY commands in createIndexes need
			// VLicense, VSnippet and VUser to exist as OrientDB classes.
			createSchema(session);
			createIndexes(session);

			//Restart the server once the schema is created
			throw new Launcher.RestartException();

		} else
			LOGGER.info("The database schema has already been initialized");
	}

	void createSchema(final ODatabaseSession session) {

		// Each enum array is flattened in the listed order and every constant is cast to
		// ClassDefinition, so any enum added here must implement it or a ClassCastException is
		// thrown.
		Stream.of(new Enum[][]{BOMClassDefinition.V.values(), BOMClassDefinition.E.values(), KPIClassDefinition.V.values(), KPIClassDefinition.E.values(),
				UserClassDefinition.V.values(), UserClassDefinition.E.values()})
				.flatMap(Arrays::stream)
				.forEachOrdered(def -> ((ClassDefinition) def).describe(session));

		Stream.of(BOMClassDefinition.I.values())
				.forEachOrdered(def -> def.describe(session));

		LOGGER.info("Initialized database schema");
	}

	void createIndexes(final ODatabaseSession session) {

		if (hasNoIndexes("VLicense.spdxId", session)) {
			session.command("CREATE PROPERTY VLicense.spdxId IF NOT EXISTS STRING (COLLATE \"ci\", MANDATORY TRUE, NOTNULL TRUE)");
			session.command("CREATE INDEX VLicense.spdxId ON VLicense (spdxId) UNIQUE");
			session.command("CREATE PROPERTY VLicense.title IF NOT EXISTS STRING (COLLATE \"ci\")");
			session.command("CREATE INDEX VLicense.title ON VLicense (title) NOTUNIQUE");
			LOGGER.info("Created License indexes");
		} else
			LOGGER.info("License indexes already exist");

		if (hasNoIndexes("VSnippet.name", session)) {
			session.command("CREATE PROPERTY VSnippet.name IF NOT EXISTS STRING (MANDATORY TRUE, NOTNULL TRUE)");
			session.command("CREATE INDEX VSnippet.name ON VSnippet (name) NOTUNIQUE");
			LOGGER.info("Created Snippet indexes");
		} else
			LOGGER.info("Snippet indexes already exist");

		if (hasNoIndexes("VUser.email", session)) {
			session.command("CREATE PROPERTY VUser.email IF NOT EXISTS STRING (MANDATORY TRUE, NOTNULL TRUE)");
			session.command("CREATE INDEX VUser.email ON VUser (email) UNIQUE");
			LOGGER.info("Created User indexes");
		} else
			LOGGER.info("User indexes already exist");
	}

	/**
	 * Returns true when no entry in the index manager has exactly this name; the comparison is
	 * case-sensitive.
	 */
	private boolean hasNoIndexes(final String name, final ODatabaseSession session) {

		return session.query("SELECT EXPAND(indexes) FROM metadata:indexmanager").stream()
				.map(i -> i.getProperty("name").toString())
				.noneMatch(i -> i.equals(name));
	}
}
