/*
 * Brings every owner role in line with the full set of permission names from UserPermission. Owner
 * roles are read through UserRoleDao. When there are none, one new role is built for the first
 * owner user that userDao.findAll returns, then saved and linked inside one userDao transaction.
 * Otherwise each owner role whose permissions differ is rewritten and saved. Because useSession
 * returns false, the session argument is ignored.
 */
package com.brinorix.sca.scar.server.core.db.migration;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Gives the owner role every permission the server knows, as OwnerWriter does at creation, so
 * permissions added by an upgrade reach existing owners. An owner user without role (database made
 * before roles existed) gets a new owner role.
 */
public class V1_UpdateRoles extends DatabaseMigration {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V1_UpdateRoles.class);

	private final UserDao userDao;
	private final UserRoleDao userRoleDao;

	public V1_UpdateRoles(final RemoteDatabase database, final UserDao userDao, final UserRoleDao userRoleDao) {

		super(database);
		this.userDao = userDao;
		this.userRoleDao = userRoleDao;
	}

	@Override
	public boolean useSession() {

		//Session not attached: DAOs used
		return false;
	}

	@Override
	public void run(final ODatabaseSession session) {

		// Computed once and shared by both branches: it seeds a new role or overwrites an outdated
		// one.
		final Set<String> permissions = Arrays.stream(UserPermission.values())
				.map(UserPermission::getName)
				.collect(Collectors.toSet());
		final List<UserRoleVertex> ownerRoles = userRoleDao.findByType(UserRoleType.OWNER);

		if (ownerRoles.isEmpty()) {
			// If several users are owners, only the first in findAll order is linked; with no
			// owner user, nothing is created.
			userDao.findAll().stream().filter(UserVertex::isOwner).findFirst().ifPresent(owner -> {
				final UserRoleVertex role = new UserRoleVertex();
				role.setName("Owner");
				role.setType(UserRoleType.OWNER.name());
				role.setPermissions(permissions);
				// The vertex returned by save, not the local role object, is what gets linked to
				// the owner.
				userDao.withTransaction(s -> userDao.link(owner, userRoleDao.save(role, s), UserClassDefinition.E.ERole, s));
				LOGGER.info("Created the owner role");
			});
		} else
			ownerRoles.stream()
					.filter(role -> !role.getPermissions().equals(permissions))
					.forEach(role -> {
						// Roles whose permissions already equal the full set were filtered out, so
						// a start with unchanged permissions saves nothing.
						role.setPermissions(permissions);
						userRoleDao.save(role);
						LOGGER.info("Updated the permissions of the owner role");
					});
	}
}
