/*
 * Signals that a requested item is absent; both constructors forward code and message, and the
 * longer one also chains a cause.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 404 Not Found.
 */
public class NotFoundException extends AbstractScarException {

    public NotFoundException(String code, String message) {
        super(code, message);
    }

    public NotFoundException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
