/*
 * Read-only view of a role, adding its name, permission names and type string to the ids kept by
 * View. The permissions collection is stored and returned as the same reference that was passed
 * in.
 */
package com.brinorix.sca.scar.server.user.model;

import com.brinorix.sca.scar.server.core.model.View;

import java.util.Collection;

public class UserRoleView extends View {

	private final String name;
	private final Collection<String> permissions;
	/**
	 * Plain string rather than an enum, matching the string type that UserService compares against
	 * UserRoleType names.
	 */
	private final String type;

	public UserRoleView(String originalId, String id, String name, Collection<String> permissions, String type) {
		super(originalId, id);
		this.name = name;
		this.permissions = permissions;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getPermissions() {
		return permissions;
	}

	public String getType() {
		return type;
	}

}
