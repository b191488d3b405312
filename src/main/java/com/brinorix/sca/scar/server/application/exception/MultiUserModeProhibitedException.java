package com.brinorix.sca.scar.server.application.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

/**
 * Thrown when the linked SAM account allows no extra users, so only the single-user mode is allowed.
 */
public class MultiUserModeProhibitedException extends ForbiddenException {
    public MultiUserModeProhibitedException() {
        super("multi_user_mode_prohibited", "The linked account does not allow a multi-user mode");
    }
}
