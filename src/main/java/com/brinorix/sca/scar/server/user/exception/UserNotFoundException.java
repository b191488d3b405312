/*
 * Not-found error for a user id, coded user_not_found; a null id is shown as {MISSING} in the
 * message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class UserNotFoundException extends NotFoundException {

	public UserNotFoundException(String id) {
		super("user_not_found", String.format("User with id '%s' cannot be found.", StringUtils.defaultString(id, "{MISSING}")));
	}
}
