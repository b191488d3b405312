package com.brinorix.sca.security.domain;

import java.security.Principal;

/**
 * Principal holding the bearer token of the request.
 */
public class SCATokenPrincipal implements Principal {

    private final String token;

    public SCATokenPrincipal(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the raw token, not a user name.
     */
    @Override
    public String getName() {
        return token;
    }
}
