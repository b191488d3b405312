/*
 * Wraps the cause of a rejected SAM sign-in in the unauthorised error type, under a fixed code and
 * message.
 */
package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.UnauthorisedException;

/**
 * SAM rejected the credentials (4xx on sign-in).
 */
public class SamAuthenticationFailedException extends UnauthorisedException {
    public SamAuthenticationFailedException(Throwable throwable) {
        super("sam_authentication_failed", "SAM authentication failed: invalid credentials.", throwable);
    }
}
