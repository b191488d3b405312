package com.brinorix.sca.security.exception.jaxrs;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Expired token, answered with 412 Precondition Failed: the SCA clients then sign in again.
 */
public class WebTokenExpiredException extends WebApplicationException {

    /**
     * Fixed message and status; no cause is attached.
     */
    public WebTokenExpiredException() {
        super("token expired", Response.Status.PRECONDITION_FAILED);
    }
}
