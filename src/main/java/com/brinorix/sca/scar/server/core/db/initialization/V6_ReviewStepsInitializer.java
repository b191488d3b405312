/*
 * Seeds the review steps on first run: when the handler counts no step, it builds five steps
 * indexed 0 to 4, from created through archived, and hands them to the handler as one list;
 * otherwise it only logs the count.
 */
package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.handler.ReviewStepsHandler;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V6_ReviewStepsInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V6_ReviewStepsInitializer.class);
	private final ReviewStepsHandler reviewStepsHandler;

	public V6_ReviewStepsInitializer(final RemoteDatabase database, final ReviewStepsHandler reviewStepsHandler) {

		super(database);
		this.reviewStepsHandler = reviewStepsHandler;
	}

	@Override
	public boolean useSession() {

		//Session not attached: handlers used
		return false;
	}

	@Override
	public void run(final ODatabaseSession session) {

		LOGGER.info("Initializing BOM Review Steps...");
		final int count = reviewStepsHandler.count();

		if (count < 1) {
			LOGGER.info("Found no existing Review Steps");

			// Indexes follow the listed order, 0 for created up to 4 for archived; the log line
			// below states five, so adding a step means updating that message too.
			reviewStepsHandler.setSteps(Stream.of(
					createStep(0, "created"),
					createStep(1, "to be reviewed"),
					createStep(2, "under review"),
					createStep(3, "reviewed"),
					createStep(4, "archived")
			).collect(Collectors.toList()));

			LOGGER.info("5 Review Steps have been recorded in the database");

		} else
			LOGGER.info("{} Review Steps already exist in the database", count);
	}

	/**
	 * Builds a step object only; storing it is left to the handler call in run.
	 */
	private ReviewStep createStep(final int index, final String name) {

		final ReviewStep document = new ReviewStep();
		document.setIndex(index);
		document.setName(name);
		return document;
	}
}
