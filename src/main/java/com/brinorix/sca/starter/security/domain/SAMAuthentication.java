package com.brinorix.sca.starter.security.domain;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * Tokens answered by the authentication server on sign-in and renewal.
 */
public class SAMAuthentication {

    private String accessToken;

    /**
     * SAM names it renewalToken.
     */
    @JsonAlias("renewalToken")
    private String renewToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRenewToken() {
        return renewToken;
    }

    public void setRenewToken(String renewToken) {
        this.renewToken = renewToken;
    }
}
