/*
 * Thin subclass passing code and message to AbstractScarException; the three-argument constructor
 * also chains a cause, such as a failed downstream call.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 503 Service Unavailable.
 */
public class UnavailableException extends AbstractScarException {

    public UnavailableException(String code, String message) {
        super(code, message);
    }

    public UnavailableException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
