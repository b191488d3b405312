/*
 * Exception type for failures while saving a BOM, carrying a code and message to
 * InvalidStateException, optionally with a cause.
 */
package com.brinorix.sca.scar.server.analyzer.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

public class BomSaveException extends InvalidStateException {
    public BomSaveException(String code, String message) {
        super(code, message);
    }

    public BomSaveException(String code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
}
