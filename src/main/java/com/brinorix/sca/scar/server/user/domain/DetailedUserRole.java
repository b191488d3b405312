/*
 * Immutable pairing of a role vertex with a count of users, handed back unchanged through its two
 * getters.
 */
package com.brinorix.sca.scar.server.user.domain;

public class DetailedUserRole {

	private final UserRoleVertex userRole;
	private final Integer userCount;

	public DetailedUserRole(UserRoleVertex userRole, Integer userCount) {
		this.userRole = userRole;
		this.userCount = userCount;
	}

	public UserRoleVertex getUserRole() {
		return userRole;
	}

	public Integer getUserCount() {
		return userCount;
	}
}
