package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 500 Internal Server Error.
 */
public class InvalidStateException extends AbstractScarException {

    /**
     * The code tells clients which internal state failed behind the 500.
     */
    public InvalidStateException(String code, String message) {
        super(code, message);
    }

    public InvalidStateException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
