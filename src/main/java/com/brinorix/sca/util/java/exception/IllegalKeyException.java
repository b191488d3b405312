package com.brinorix.sca.util.java.exception;

/**
 * Raised when a key is invalid or clashes with an existing one (answered with 409 by the global mapper).
 */
public class IllegalKeyException extends RuntimeException {

    /**
     * Only a message constructor; no cause can be attached.
     */
    public IllegalKeyException(String message) {
        super(message);
    }
}
