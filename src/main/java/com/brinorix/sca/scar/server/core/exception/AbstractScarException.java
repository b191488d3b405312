package com.brinorix.sca.scar.server.core.exception;

/**
 * Base of the domain exceptions: a machine readable code plus a human readable message, turned into
 * an HTTP response by the ScarExceptionMapper.
 */
public abstract class AbstractScarException extends RuntimeException {

    /**
     * Set once by the constructors; as a RuntimeException, no subclass needs a throws clause.
     */
    private final String code;

    protected AbstractScarException(String code, String message) {
        super(message);
        this.code = code;
    }

    protected AbstractScarException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
