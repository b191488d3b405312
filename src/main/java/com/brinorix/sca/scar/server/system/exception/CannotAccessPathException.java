/*
 * Reports a file-system path the server could not access as an invalid-state error with code
 * "cannot_access_path" and a generic message that keeps the cause.
 */
package com.brinorix.sca.scar.server.system.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

public class CannotAccessPathException extends InvalidStateException {
    public CannotAccessPathException(Throwable throwable) {
        super("cannot_access_path", "The server encountered an unexpected condition that prevented it from fulfilling the request.", throwable);
    }
}
