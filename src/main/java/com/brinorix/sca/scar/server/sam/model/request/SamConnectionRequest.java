package com.brinorix.sca.scar.server.sam.model.request;

/**
 * Sign-in body; the type tells SAM which credential kind the body carries.
 */
public abstract class SamConnectionRequest {

    /**
     * Abstract, so every sign-in body must declare its credential kind.
     */
    public abstract String getType();
}
