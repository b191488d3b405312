/*
 * An invalid-argument error with code invalid_password, whose message spells out the password rule
 * a rejected password failed.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

public class InvalidPasswordException extends InvalidArgumentException {

	public InvalidPasswordException() {
		super("invalid_password", "The password must have at least 9 characters, with an upper-case letter, a lower-case letter, a digit, a special character and no whitespace.");
	}
}
