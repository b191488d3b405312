/*
 * Conflict error raised when a role still has users attached, carrying the code
 * cannot_remove_user_role and the role id in its message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class AssignedUserRoleException extends ConflictException {

	public AssignedUserRoleException(String id) {
		super("cannot_remove_user_role", String.format("Unable to remove user role with id '%s', must detach all assigned users first.", id));
	}
}
