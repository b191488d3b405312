/*
 * Carries a code and message for a request that clashes with current state; the second constructor
 * also keeps the cause.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 409 Conflict.
 */
public class ConflictException extends AbstractScarException {

    public ConflictException(String code, String message) {
        super(code, message);
    }

    public ConflictException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
