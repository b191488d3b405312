package com.brinorix.sca.scar.server.util.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

/**
 * Raised when a request id cannot be decoded.
 */
public class InvalidIdException extends InvalidArgumentException {

    /**
     * The rejected id is echoed in the message.
     */
    public InvalidIdException(String id) {
        super("invalid_id", String.format("Invalid id '%s'", id));
    }
}
