package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 405 Method Not Allowed.
 */
public class NotAllowedException extends AbstractScarException {

    /**
     * Both constructors only forward to the base; there is no extra state.
     */
    public NotAllowedException(String code, String message) {
        super(code, message);
    }

    public NotAllowedException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
