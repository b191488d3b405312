package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.core.db.initialization.structure.LicensePolicy;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V4_LicensePolicyInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V4_LicensePolicyInitializer.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private final LicensePolicyDao licensePolicyDao;
	private final LicenseDao licenseDao;
	private final CentralDao centralDao;
	private final BomDao bomDao;
	private final Resource policyResource;

	public V4_LicensePolicyInitializer(final RemoteDatabase database, final LicensePolicyDao licensePolicyDao,
			final LicenseDao licenseDao, final CentralDao centralDao, final BomDao bomDao, final Resource policyResource) {

		super(database);
		this.licensePolicyDao = licensePolicyDao;
		this.licenseDao = licenseDao;
		this.centralDao = centralDao;
		this.bomDao = bomDao;
		// A missing policy resource fails at construction rather than when run reads it.
		this.policyResource = Args.notNull(policyResource, "Policies json file is mandatory");
	}

	@Override
	public boolean useSession() {

		//Session not attached: handlers used
		return false;
	}

	@Override
	public void run(final ODatabaseSession session) {

		LOGGER.info("Initializing License Policies...");
		// A single existing policy skips the whole import.
		final Collection<LicensePolicyVertex> lpvs = licensePolicyDao.findAll();

		if (lpvs.isEmpty()) {
			LOGGER.info("Found no existing License Policies");
			LOGGER.info(String.format("Reading License Policy data from resource (%s)", policyResource.getFilename()));
			try {
				final Collection<LicensePolicy> policies = readPolicies(policyResource.getInputStream());
				policies.forEach(this::recordPolicy);
				LOGGER.info("{} License Policies have been recorded in the database", policies.size());
			} catch (final Throwable t) {
				// Any failure, including a missing header, a missing default or an unknown
				// compliance level, goes through Exceptions.wrap and is thrown from run.
				throw Exceptions.wrap(t);
			}

		} else
			LOGGER.info("{} License Policies are already recorded in the database", lpvs.size());
	}

	public static Collection<LicensePolicy> readPolicies(final InputStream policyStream) throws IOException {

		try (InputStream bis = new BufferedInputStream(policyStream)) {

			final Map<String, LicensePolicy> policies = new HashMap<>();
			final List<JsonNode> nodes = new ArrayList<>();
			mapper.readValue(bis, ArrayNode.class).forEach(nodes::add);

			//Extract LP headers
			final JsonNode policyHeaders = nodes.stream()
					.filter(n -> !n.has("spdxId"))
					.findAny().orElseThrow(Suppliers.illegalState("json must have license policy headers entry"));

			//Extract default LP
			final String defaultPolicy = Optional.ofNullable(policyHeaders.get("default"))
					.orElseThrow(Suppliers.illegalState("No default policy defined"))
					.asText();

			//Fill LP map
			policyHeaders.fields().forEachRemaining(entry -> {
				// Only header keys starting with LP become policies, so default itself is skipped;
				// with header {"default":"LP2","LP1":"Open","LP2":"Strict"} two policies result
				// and only LP2 is default. A default naming no LP key leaves every policy
				// non-default.
				if (entry.getKey().startsWith("LP")) {
					final LicensePolicy policy = new LicensePolicy();
					policy.setKey(entry.getKey());
					policy.setTitle(entry.getValue().asText());
					policy.setDefault(entry.getKey().equals(defaultPolicy));
					policies.put(entry.getKey(), policy);
				}
			});

			//Extract license compliances
			nodes.stream().filter(n -> n.has("spdxId")).forEach(n -> {
				final String spdxId = n.get("spdxId").asText();
				n.fields().forEachRemaining(field -> Optional.ofNullable(policies.get(field.getKey()))
						.ifPresent(p -> p.addCompliance(spdxId, ComplianceLevel.valueOf(field.getValue().asText()))));
			});

			// Policies come from a HashMap, so they are recorded in no set order.
			return policies.values();
		}
	}

	private void recordPolicy(final LicensePolicy lp) {

		final LicensePolicyVertex policy = new LicensePolicyVertex(lp.getKey());
		policy.setTitle(lp.getTitle());
		// The saved vertex, not the local one, is used for every link below.
		final LicensePolicyVertex savedPolicy = licensePolicyDao.save(policy);

		// The default policy goes on the catalog read from the central vertex, the one the central
		// catalog initializer records there, so that catalog is expected to be set already.
		if (lp.isDefault()) {
			//Set default LP in Central
			centralDao.setDefaultPolicy(savedPolicy);
			//Assign default LP to Catalog
			bomDao.addPolicy(centralDao.getCatalog(), savedPolicy);
		}

		//Create LP links to Licenses
		lp.getCompliances().forEach((l, c) -> licenseDao.findBySpdxId(l)
				.ifPresent(dbl -> licensePolicyDao.addLicense(savedPolicy, dbl, c.getLinkStatus(), null)));
	}
}
