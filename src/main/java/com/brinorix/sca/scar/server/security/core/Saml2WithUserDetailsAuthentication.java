package com.brinorix.sca.scar.server.security.core;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

/**
 * Result of a SAML sign-in: the principal is the stored user mapped from the assertion, with its authorities.
 */
public class Saml2WithUserDetailsAuthentication extends AbstractAuthenticationToken {

    /**
     * The authorities come from the stored user, not from the SAML assertion.
     */
    private final Saml2Authentication saml2Authentication;
    private final UserDetails userDetails;

    /**
     * Both arguments must be non-null because they are read during construction. The token is
     * marked authenticated at once since the SAML check has already passed.
     */
    public Saml2WithUserDetailsAuthentication(Saml2Authentication saml2Authentication, UserDetails userDetails) {
        super(userDetails.getAuthorities());
        this.saml2Authentication = saml2Authentication;
        this.userDetails = userDetails;
        setDetails(saml2Authentication.getDetails());
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return userDetails;
    }

    /**
     * The SAML response the user was authenticated with.
     */
    @Override
    public Object getCredentials() {
        return saml2Authentication.getSaml2Response();
    }

    public Saml2Authentication getSaml2Authentication() {
        return saml2Authentication;
    }
}
