/*
 * Exception type for failures while scanning a BOM, carrying a code and message to
 * InvalidStateException, optionally with a cause.
 */
package com.brinorix.sca.scar.server.analyzer.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

public class BomScanException extends InvalidStateException {
    public BomScanException(String code, String message) {
        super(code, message);
    }

    public BomScanException(String code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
}
