/*
 * Mutable view of a user, holding its email, enabled flag, owner flag and the nested view of its
 * assigned role. UserService.getUsers and getUser build it through UserTransformer. Unlike
 * UserRoleView, it has setters, so its fields can change after construction.
 */
package com.brinorix.sca.scar.server.user.model;

import com.brinorix.sca.scar.server.core.model.View;

public class FullUserView extends View {

	private String email;
	private UserRoleView role; // aggregation view
	private boolean enabled;
	private boolean owner;

	public FullUserView(String originalId, String id, String email, UserRoleView role, boolean enabled, boolean owner) {
		super(originalId, id);
		this.email = email;
		this.role = role;
		this.enabled = enabled;
		this.owner = owner;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setRole(UserRoleView role) {
		this.role = role;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public String getEmail() {
		return email;
	}

	public UserRoleView getRole() {
		return role;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOwner() {
		return owner;
	}

}
