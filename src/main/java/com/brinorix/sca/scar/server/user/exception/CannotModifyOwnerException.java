/*
 * A forbidden error with code cannot_modify_owner, for a request that would change the owner user.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

public class CannotModifyOwnerException extends ForbiddenException {

	public CannotModifyOwnerException() {
		super("cannot_modify_owner", "The owner user cannot be modified.");
	}
}
