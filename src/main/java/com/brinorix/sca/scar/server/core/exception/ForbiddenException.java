/*
 * Both constructors pass code and message unchanged to AbstractScarException; the three-argument
 * form additionally chains the triggering cause.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 403 Forbidden.
 */
public class ForbiddenException extends AbstractScarException {

    public ForbiddenException(String code, String message) {
        super(code, message);
    }

    public ForbiddenException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
