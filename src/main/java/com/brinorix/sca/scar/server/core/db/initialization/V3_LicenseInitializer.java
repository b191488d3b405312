package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.core.db.initialization.structure.License;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.LicenseCategory;
import com.brinorix.sca.scar.server.license.domain.LicenseProperty;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V3_LicenseInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V3_LicenseInitializer.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Fields read explicitly from a license entry; every other field name is treated as a license
	 * property.
	 */
	private static final List<String> defaultKeys = Arrays.asList("spdxId", "title", "category", "varexc");
	private final LicenseDao licenseDao;
	private final Resource licenseResource;
	private final Resource detailResource;

	public V3_LicenseInitializer(final RemoteDatabase database, final LicenseDao licenseDao,
			final Resource licenseResource, final Resource detailResource) {

		super(database);
		this.licenseDao = licenseDao;
		this.licenseResource = licenseResource;
		this.detailResource = detailResource;
	}

	@Override
	public boolean useSession() {

		//Session not attached: handlers used
		return false;
	}

	@Override
	public void run(final ODatabaseSession sessions) {

		LOGGER.info("Initializing Licenses...");
		// The check is all or nothing: a single recorded license skips the whole import.
		final Collection<LicenseVertex> lvs = licenseDao.findAll();

		if (lvs.isEmpty()) {
			LOGGER.info("Found no existing Licenses");
			LOGGER.info(String.format("Reading License data from resources (%s & %s)", licenseResource.getFilename(),
					detailResource.getFilename()));
			try {
				final Collection<License> licenses = readLicenses(licenseResource.getInputStream(),
						detailResource.getInputStream());
				licenses.forEach(this::recordLicense);
				LOGGER.info("{} Licenses have been recorded in the database", licenses.size());
			} catch (final Throwable t) {
				// Catching Throwable means the IOExceptions and the IllegalStateExceptions from
				// parsing all leave run through Exceptions.wrap.
				throw Exceptions.wrap(t);
			}

		} else
			LOGGER.info("{} Licenses are already recorded in the database", lvs.size());
	}

	public static Collection<License> readLicenses(final InputStream licenseStream, final InputStream detailsStream)
			throws IOException {

		final Map<String, License> licenses = new HashMap<>();

		// Closing the buffered stream also closes the given license stream.
		try (InputStream bis = new BufferedInputStream(licenseStream)) {
			mapper.readValue(bis, ArrayNode.class).forEach(jsonNode -> {
				final License license = new License();
				license.setSpdxId(jsonNode.get("spdxId").asText());
				license.setTitle(jsonNode.get("title").asText());
				// The category text must equal a LicenseCategory constant name exactly, case
				// included; otherwise an IllegalStateException ends the whole read.
				license.setCategory(LicenseCategory.stream()
						.filter(c -> c.name().equals(jsonNode.get("category").asText())).findAny()
						//TODO: Handle properly invalid category. This can stop the server start. Should we just ignore this license?
						.orElseThrow(Suppliers.illegalState("unknown license category: " + jsonNode.get("category").asText())));
				// varexc holds exceptions separated by semicolons, so a value of A;B adds the two
				// exceptions A and B.
				if (jsonNode.has("varexc"))
					Arrays.asList(jsonNode.get("varexc").asText().split(";"))
							.forEach(license::addException);

				final Map<String, LicenseProperty> mapping = LicenseProperty.stream()
						.collect(Collectors.toMap(Enum::name, Function.identity()));
				// Only the field name matters, not its value: a field named after a
				// LicenseProperty adds that property even if its value is false, and a name that
				// is neither a default key nor a property throws.
				jsonNode.fieldNames()
						.forEachRemaining(field -> {
							if (!defaultKeys.contains(field))
								license.addProperty(Optional.ofNullable(mapping.get(field))
										.orElseThrow(Suppliers.illegalState("unknown license property: " + field))
								);
						});
				licenses.put(license.getSpdxId(), license);
			});
		}

		try (InputStream bis = new BufferedInputStream(detailsStream)) {
			mapper.readValue(bis, ArrayNode.class).forEach(jsonNode -> {
				final String currentId = jsonNode.get("spdxId").asText();
				if (licenses.containsKey(currentId)) {
					licenses.get(currentId).setUrl(jsonNode.get("url").asText());
					licenses.get(currentId).setText(jsonNode.get("text").asText());
				}
			});
		}

		// The values come from a HashMap, so their order is unspecified.
		return licenses.values();

	}

	private void recordLicense(final License l) {

		final LicenseVertex vertex = new LicenseVertex(l.getSpdxId());
		vertex.setTitle(l.getTitle());
		// Category and properties are stored as enum constant names.
		vertex.setCategory(l.getCategory().name());
		vertex.setProperties(l.getProperties().stream().map(Enum::name).collect(Collectors.toSet()));
		vertex.setExceptions(l.getExceptions());
		vertex.setUrl(l.getUrl());
		vertex.setText(l.getText());

		licenseDao.save(vertex);
	}
}
