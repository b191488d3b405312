package com.brinorix.sca.scar.server.application.domain;

/**
 * How users sign in: one implicit user, several local users, or SAML single sign-on.
 */
public enum ApplicationConnectionType {
    /**
     * SINGLE_USER has no signed-in user, so whoami answers 204 in that mode.
     */
    SINGLE_USER, MULTI_USER, SAML_USER
}
