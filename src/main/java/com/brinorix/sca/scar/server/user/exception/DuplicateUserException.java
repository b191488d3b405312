/*
 * Conflict error for an email that is already taken, coded duplicate_user with the email in its
 * message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class DuplicateUserException extends ConflictException {

	public DuplicateUserException(String email) {
		super("duplicate_user", String.format("User with email '%s' already exists", email));
	}
}
