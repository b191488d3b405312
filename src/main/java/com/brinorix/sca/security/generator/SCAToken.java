package com.brinorix.sca.security.generator;

/**
 * An access token and the token to renew it.
 */
public class SCAToken {

    private final String accessToken;
    private final String renewToken;

    /**
     * From JWTGenerator, both strings share the same claims and issued-at instant and differ only
     * in expiry.
     */
    public SCAToken(String accessToken, String renewToken) {
        this.accessToken = accessToken;
        this.renewToken = renewToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRenewToken() {
        return renewToken;
    }
}
