/*
 * An invalid-state error with code encoding_error that keeps, as its cause, the failure that
 * stopped an id from being encoded.
 */
package com.brinorix.sca.scar.server.util.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

/**
 * Raised when an id cannot be encoded.
 */
public class EncodingErrorException extends InvalidStateException {

    public EncodingErrorException(Throwable cause) {
        super("encoding_error", "Unexpected error whilst encoding an id", cause);
    }
}
