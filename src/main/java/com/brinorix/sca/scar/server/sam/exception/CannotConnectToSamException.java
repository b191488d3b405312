package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.UnavailableException;

/**
 * SAM cannot be reached (network failure or 503), answered as 503.
 */
public class CannotConnectToSamException extends UnavailableException {
    public CannotConnectToSamException(Throwable throwable) {
        // Takes the failure as cause; the code and message are fixed.
        super("cannot_connect_to_sam", "Unable to connect to the SAM server.", throwable);
    }
}
