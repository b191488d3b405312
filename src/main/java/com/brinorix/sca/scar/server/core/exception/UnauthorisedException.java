/*
 * Forwards a code and message to the shared base; use the constructor taking a Throwable to keep
 * the underlying cause.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 401 Unauthorized.
 */
public class UnauthorisedException extends AbstractScarException {

    public UnauthorisedException(String code, String message) {
        super(code, message);
    }

    public UnauthorisedException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
