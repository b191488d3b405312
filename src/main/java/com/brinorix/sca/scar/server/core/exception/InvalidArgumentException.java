/*
 * Reports rejected caller input through a code and message; the overload with a Throwable also
 * records what triggered the rejection.
 */
package com.brinorix.sca.scar.server.core.exception;

/**
 * Domain error answered with HTTP 400 Bad Request.
 */
public class InvalidArgumentException extends AbstractScarException {

    public InvalidArgumentException(String code, String message) {
        super(code, message);
    }

    public InvalidArgumentException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
