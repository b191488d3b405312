/*
 * Wraps a secret token as a credential whose type is always the fixed string "secretToken"; used
 * for sign-in requests.
 */
package com.brinorix.sca.starter.security.domain;

public class SAMSecretKey {
    private static final String AUTHENTICATION_TYPE = "secretToken";
    private final String type = AUTHENTICATION_TYPE;
    private final String token;

    public SAMSecretKey(String token) {this.token = token;}

    public String getType() {
        return AUTHENTICATION_TYPE;
    }

    public String getToken() {
        return token;
    }
}
