/*
 * Signals a failed username and password check as an unauthorised error with code
 * "bad_credentials", optionally wrapping the underlying cause.
 */
package com.brinorix.sca.scar.server.security.exception;

import com.brinorix.sca.scar.server.core.exception.UnauthorisedException;

public class BadCredentialsException extends UnauthorisedException {
    public BadCredentialsException() {
        this(null);
    }

    public BadCredentialsException(Throwable throwable) {
        super("bad_credentials", "Provided username and password are not valid.", throwable);
    }
}
