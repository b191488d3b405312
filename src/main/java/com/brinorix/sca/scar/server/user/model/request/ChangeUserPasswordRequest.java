package com.brinorix.sca.scar.server.user.model.request;

import javax.validation.constraints.NotNull;

/**
 * Password change payload: the current password and the new one.
 */
public class ChangeUserPasswordRequest {

	@NotNull
	private String current;

	/**
	 * Only non-null is checked here. The strength rule is not applied by this annotation.
	 */
	@NotNull
	private String password;

	public String getCurrent() {
		return current;
	}

	public String getPassword() {
		return password;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
