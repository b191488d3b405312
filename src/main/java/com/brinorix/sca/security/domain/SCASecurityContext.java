/*
 * Wraps an existing JAX-RS security context, replacing only the principal and forwarding role,
 * secure and scheme questions to the wrapped one. A null wrapped context is allowed and answers as
 * unauthenticated transport.
 */
package com.brinorix.sca.security.domain;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * Security context carrying the token principal; the rest comes from the original context.
 */
public class SCASecurityContext implements SecurityContext {

    private final Principal principal;
    private final SecurityContext original;

    public SCASecurityContext(Principal principal, SecurityContext original) {
        this.principal = principal;
        this.original = original;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        // With no wrapped context every role check is false, so the token principal alone grants
        // no roles.
        return original != null && original.isUserInRole(role);
    }

    @Override
    public boolean isSecure() {
        return original != null && original.isSecure();
    }

    @Override
    public String getAuthenticationScheme() {
        // Null when there is nothing to forward to.
        return original != null ? original.getAuthenticationScheme() : null;
    }
}
