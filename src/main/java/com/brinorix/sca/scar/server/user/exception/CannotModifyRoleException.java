/*
 * Forbidden error for a role that may not be changed; a null role name appears as {MISSING} in the
 * message.
 */
package com.brinorix.sca.scar.server.user.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

import org.apache.commons.lang.StringUtils;

public class CannotModifyRoleException extends ForbiddenException {

	public CannotModifyRoleException(String name) {
		super(
			"cannot_modify_user_role",
			String.format("The user role '%s' cannot be modified.", StringUtils.defaultString(name, "{MISSING}"))
		);
	}
}
