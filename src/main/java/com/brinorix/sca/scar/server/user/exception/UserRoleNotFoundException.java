/*
 * Not-found error for a role id, coded user_role_not_found; a null id is rendered as a question
 * mark in the message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class UserRoleNotFoundException extends NotFoundException {

	public UserRoleNotFoundException(String id) {
		super("user_role_not_found", String.format("User role with id '%s' cannot be found", StringUtils.defaultString(id, "?")));
	}
}
