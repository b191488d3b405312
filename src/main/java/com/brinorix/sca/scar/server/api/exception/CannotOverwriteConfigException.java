package com.brinorix.sca.scar.server.api.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

/**
 * Raised when an initialisation request reaches a server that is already initialised.
 */
public class CannotOverwriteConfigException extends ConflictException {
    /**
     * Takes no arguments; the code and the message are fixed.
     */
    public CannotOverwriteConfigException() {
        super("cannot_overwrite_config", "The server is already initialized, its configuration cannot be overwritten.");
    }
}
