package com.brinorix.sca.scar.server.user.model.request;

import javax.validation.constraints.NotNull;

/**
 * Create payload: the edit fields plus the initial password.
 */
public class CreateUserRequest extends EditUserRequest {

	@NotNull
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
