package com.brinorix.sca.scar.server.user.domain;

/**
 * Kind of a role, stored by name in the role "type" property: the owner role, the default role given to new
 * users, or a role created by a user.
 */
public enum UserRoleType {
	/**
	 * Stored by name, so renaming a constant would leave existing roles unreadable.
	 */
	OWNER,
	DEFAULT,
	CUSTOM
}
