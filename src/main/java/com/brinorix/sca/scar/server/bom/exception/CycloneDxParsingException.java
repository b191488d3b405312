/*
 * Unchecked exception that only wraps a cause, adding no message of its own.
 */
package com.brinorix.sca.scar.server.bom.exception;

public class CycloneDxParsingException extends RuntimeException {
    public CycloneDxParsingException(final Throwable cause) {
        super(cause);
    }
}
