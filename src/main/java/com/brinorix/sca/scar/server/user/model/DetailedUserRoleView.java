/*
 * Role view that adds a user count, produced for the detailed role listing in UserService through
 * UserRoleTransformer.
 */
package com.brinorix.sca.scar.server.user.model;

import java.util.Collection;

public class DetailedUserRoleView extends UserRoleView {

	/**
	 * Boxed Integer, so it can be null.
	 */
	private final Integer users;

	public DetailedUserRoleView(String originalId, String id, String name, Collection<String> permissions, String type, Integer users) {
		super(originalId, id, name, permissions, type);
		this.users = users;
	}

	public Integer getUsers() {
		return users;
	}

}
