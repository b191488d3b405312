/*
 * Conflict error for a role name that is already in use, coded duplicate_user_role with the name
 * in its message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class DuplicateUserRoleException extends ConflictException {

	public DuplicateUserRoleException(String name) {
		super("duplicate_user_role", String.format("User role with name '%s' already exists", name));
	}
}
