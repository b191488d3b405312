/*
 * Request body for editing a user. UserService.editUser checks it with bean validation, which
 * requires the email to be present and well-formed and the roleId to be present.
 */
package com.brinorix.sca.scar.server.user.model.request;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;

public class EditUserRequest {

	@NotNull
	@Email
	private String email;

	@NotNull
	private String roleId;

	/**
	 * Defaults to true, so a request that never sets enabled leaves the user enabled.
	 */
	private boolean enabled = true;

	public String getEmail() {
		return email;
	}

	public String getRoleId() {
		return roleId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
