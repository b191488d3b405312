/*
 * Creates and resets the owner account. Creation builds an Owner role that grants every permission
 * and an enabled owner user, then saves both and links them in one transaction through the user
 * DAO. Reset finds the existing owner, checks the given email against it and stores a newly
 * encoded password.
 */
package com.brinorix.sca.scar.server.user.handler;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;
import com.brinorix.sca.scar.server.security.exception.BadCredentialsException;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;

public class OwnerWriter {

	private final UserDao         userDao;
	private final UserRoleDao     userRoleDao;
	private final PasswordEncoder passwordEncoder;

	public OwnerWriter(UserDao userDao, UserRoleDao userRoleDao, PasswordEncoder passwordEncoder) {
		this.userDao         = userDao;
		this.userRoleDao     = userRoleDao;
		this.passwordEncoder = passwordEncoder;
	}

	public void createOwnerAccount(String email, String password) {
		final UserRoleVertex role = new UserRoleVertex();
		role.setName("Owner");
		// Collects the dotted names of all UserPermission constants, so any constant added later
		// is granted to newly created owner roles.
		role.setPermissions(Arrays.stream(UserPermission.values()).map(UserPermission::getName).collect(Collectors.toSet()));
		role.setType(UserRoleType.OWNER.name());
		final UserVertex owner = new UserVertex();
		owner.setEmail(email);
		// Only the encoder's output is stored on the vertex, never the raw password.
		owner.setPassword(passwordEncoder.encode(password));
		owner.setEnabled(true);
		owner.setOwner(true);
		// Both saves and the ERole edge share one session, and the link uses the vertices returned
		// by save rather than the unsaved originals.
		this.userDao.withTransaction(session -> {
			final UserVertex     savedOwner = userDao.save(owner, session);
			final UserRoleVertex savedRole  = userRoleDao.save(role, session);
			userDao.link(savedOwner, savedRole, UserClassDefinition.E.ERole, session);
		});
	}

	public void resetOwnerAccount(String email, String password) {
		// A missing owner raises InvalidStateException, because reset depends on
		// createOwnerAccount having run first.
		final UserVertex owner = this.userDao.findOwnerUser().orElseThrow(() -> new InvalidStateException("WTF", "WTF ? no owner"));
		// A mismatched email ends the reset with BadCredentialsException before the password is
		// changed.
		if (!owner.getEmail().equals(email)) throw new BadCredentialsException();
		owner.setEmail(email);
		owner.setPassword(passwordEncoder.encode(password));
		// Saved without an explicit session, unlike the transactional save in createOwnerAccount.
		this.userDao.save(owner);
	}
}
