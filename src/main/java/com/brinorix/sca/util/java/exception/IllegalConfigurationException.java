package com.brinorix.sca.util.java.exception;

/**
 * Raised when a mandatory configuration value is missing or invalid.
 */
public class IllegalConfigurationException extends RuntimeException {

    /**
     * The no-argument form leaves the message null.
     */
    public IllegalConfigurationException() {
        super();
    }

    public IllegalConfigurationException(String message) {
        super(message);
    }
}
