/*
 * A forbidden error with code cannot_assign_owner_role, for a request that would give a user the
 * owner role.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

public class CannotAssignOwnerRoleException extends ForbiddenException {

	public CannotAssignOwnerRoleException() {
		super("cannot_assign_owner_role", "The owner role cannot be assigned to a user.");
	}
}
