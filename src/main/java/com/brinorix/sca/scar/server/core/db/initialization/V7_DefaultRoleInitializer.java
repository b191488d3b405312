/*
 * Seeds the user role store with a role of type DEFAULT, named "Default", whose permissions are
 * the names of every UserPermission value ending in ".read". run looks the role up through
 * UserRoleDao and builds and saves a new one only when nothing is found, so repeated runs leave an
 * existing role untouched, including its permissions.
 */
package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Creates the default user role, granting every read permission, if it does not exist yet.
 */
public class V7_DefaultRoleInitializer extends DatabaseInitializer {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V7_DefaultRoleInitializer.class);

	private final UserRoleDao userRoleDao;

	public V7_DefaultRoleInitializer(RemoteDatabase database, UserRoleDao userRoleDao) {
		super(database);
		this.userRoleDao = userRoleDao;
	}

	@Override
	public boolean useSession() {
		return false;
	}

	@Override
	public void run(ODatabaseSession session) {
		LOGGER.info("Initializing User Roles...");

		// Only the first match is used, so any further DEFAULT roles are ignored, and an empty
		// result triggers creation.
		Optional<UserRoleVertex> oDefaultRole = userRoleDao.findByType(UserRoleType.DEFAULT)
				.stream().findFirst();
		if(oDefaultRole.isEmpty()) {
			UserRoleVertex defaultRole = new UserRoleVertex();
			defaultRole.setName("Default");
			defaultRole.setType(UserRoleType.DEFAULT.name());
			defaultRole.setPermissions(getReadPermissions());
			userRoleDao.save(defaultRole);
			LOGGER.info("Created default user role");
		} else {
			LOGGER.info("Default user role already exists");
		}

	}

	/**
	 * Keeps a permission only if its name ends with ".read", e.g. "bom.read" is kept and
	 * "bom.write" dropped; collecting into a Set collapses duplicate names.
	 */
	private Set<String> getReadPermissions() {
		return Arrays.stream(UserPermission.values())
				.map(UserPermission::getName)
				.filter(p -> p.endsWith(".read"))
				.collect(Collectors.toSet());
	}
}
