/*
 * Immutable principal built from token claims; it also keeps the token it came from, so later
 * calls can reuse it.
 */
package com.brinorix.sca.security.domain;

import java.security.Principal;

/**
 * Principal read from the claims of a token.
 */
public class SCAUserPrincipal implements Principal {

    private final String id;
    private final String name;
    private final String email;
    private final String type;
    private final String token;

    public SCAUserPrincipal(String id, String name, String email, String type, String token) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.type = type;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    /**
     * The principal name is the name field, not the id, so code calling getName gets the display
     * name; use getId for the identifier.
     */
    @Override
    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }
}
