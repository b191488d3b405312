package com.brinorix.sca.scar.server.api.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

/**
 * Raised for any request other than application, locales, bundles and SSE while the server is not
 * initialised.
 */
public class ServerNotInitializedException extends ForbiddenException {
    /**
     * Takes no arguments; the code and the message are fixed.
     */
    public ServerNotInitializedException() {
        super("server_not_initialized", "The server is not initialized yet.");
    }
}
