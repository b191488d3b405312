package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

/**
 * SAM already holds an account with this email (409 on sign-up).
 */
public class DuplicateSamAccountException extends ConflictException {
    public DuplicateSamAccountException(String email, Throwable throwable) {
        // Only the email is formatted in; the code stays the same for every account.
        super("duplicate_sam_account", String.format("A SAM account already exists for '%s'", email), throwable);
    }
}
