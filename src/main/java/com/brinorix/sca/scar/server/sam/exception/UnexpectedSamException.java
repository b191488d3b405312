/*
 * Maps a failure cause into the invalid-state error type with the fixed code unexpected_sam_error
 * and a generic message, keeping the cause attached.
 */
package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

/**
 * Any other SAM failure, answered as 500.
 */
public class UnexpectedSamException extends InvalidStateException {
    public UnexpectedSamException(Throwable throwable) {
        super("unexpected_sam_error", "An unexpected error occurred while communicating with SAM.", throwable);
    }
}
