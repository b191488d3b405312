/*
 * Unchecked exception that only carries another throwable as its cause.
 */
package com.brinorix.sca.starter.spring.client.exception;

public class SCAConnectionException extends RuntimeException {
    public SCAConnectionException(Throwable cause) {
        super(cause);
    }
}
