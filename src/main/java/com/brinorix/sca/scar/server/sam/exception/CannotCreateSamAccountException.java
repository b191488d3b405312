package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

/**
 * SAM refused the sign-up for a reason other than a duplicate account.
 */
public class CannotCreateSamAccountException extends InvalidStateException {
    public CannotCreateSamAccountException(String email, Throwable throwable) {
        // The email goes into the message, so it shows wherever the message is shown.
        super("cannot_create_sam_account", String.format("Unable to create a SAM account for '%s'", email), throwable);
    }
}
