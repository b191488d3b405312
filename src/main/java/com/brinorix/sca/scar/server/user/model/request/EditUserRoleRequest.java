/*
 * Request body for a role edit; its constraint annotations take effect only when a Bean Validation
 * validator is run on it.
 */
package com.brinorix.sca.scar.server.user.model.request;

import java.util.Collection;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Role payload: the name and the permission names (e.g. "bom.read").
 */
public class EditUserRoleRequest {

	/**
	 * NotBlank rejects null, empty and whitespace-only names.
	 */
	@NotBlank
	private String name;

	/**
	 * NotNull still accepts an empty collection, so a role with no permissions passes validation.
	 */
	@NotNull
	private Collection<String> permissions;

	public String getName() {
		return name;
	}

	public Collection<String> getPermissions() {
		return permissions;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPermissions(Collection<String> permissions) {
		this.permissions = permissions;
	}

}
