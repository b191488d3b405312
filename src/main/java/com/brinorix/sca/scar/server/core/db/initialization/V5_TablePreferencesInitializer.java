/*
 * Loads default table preferences on first run. When the handler counts none, it parses a JSON
 * array of entries with tableName, rowsPerPage and optional columns, and passes each one to the
 * handler to store. readTablePreferences is static and works on a plain stream; failures go
 * through Exceptions.wrap and are rethrown.
 */
package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.preference.domain.TablePreferences;
import com.brinorix.sca.scar.server.preference.handler.TablePreferencesHandler;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V5_TablePreferencesInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V5_TablePreferencesInitializer.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private final TablePreferencesHandler tablePreferencesHandler;
	private final Resource tablePreferenceResource;

	public V5_TablePreferencesInitializer(final RemoteDatabase database, final TablePreferencesHandler tablePreferencesHandler,
	                                      final Resource tablePreferenceResource) {

		super(database);
		this.tablePreferencesHandler = tablePreferencesHandler;
		this.tablePreferenceResource = Args.notNull(tablePreferenceResource, "Preferences json file is mandatory");
	}

	@Override
	public boolean useSession() {

		//Session not attached: handlers used
		return false;
	}

	@Override
	public void run(final ODatabaseSession session) {

		LOGGER.info("Initializing Table Preferences...");
		final int count = tablePreferencesHandler.count();

		// A count of one or more skips the import entirely.
		if (count < 1) {
			LOGGER.info("Found no existing Table Preferences");
			LOGGER.info(String.format("Reading Table Preference data from resource (%s)", tablePreferenceResource.getFilename()));
			try {
				final Collection<TablePreferences> preferences = readTablePreferences(tablePreferenceResource.getInputStream());
				preferences.forEach(tablePreferencesHandler::setTablePreferences);
				LOGGER.info("{} Table Preferences have been recorded in the database", preferences.size());
			} catch (final Throwable t) {
				throw Exceptions.wrap(t);
			}

		} else
			LOGGER.info("{} Table Preferences already exist in the database", count);
	}

	public static Collection<TablePreferences> readTablePreferences(final InputStream prefStream) throws IOException {

		try (InputStream bis = new BufferedInputStream(prefStream)) {

			// A HashSet holds the results, so entries equal under TablePreferences.equals are kept
			// once and the stored order is unspecified.
			final Set<TablePreferences> preferences = new HashSet<>();

			mapper.readValue(bis, ArrayNode.class).forEach(pref -> {
				final TablePreferences preference = new TablePreferences();
				// tableName is required: Jackson's get returns null for a missing field, and
				// asText on that throws NullPointerException.
				preference.setTableName(pref.get("tableName").asText());
				// asInt yields 0 when the value is not a number, so "rowsPerPage":"ten" stores 0
				// rows per page.
				preference.setRowsPerPage(pref.get("rowsPerPage").asInt());

				// columns is optional; its elements are added as text in array order.
				if (pref.has("columns"))
					pref.get("columns").forEach(c -> preference.addColumn(c.asText()));

				preferences.add(preference);
			});

			return preferences;
		}
	}
}
