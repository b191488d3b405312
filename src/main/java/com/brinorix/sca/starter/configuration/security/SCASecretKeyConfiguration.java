package com.brinorix.sca.starter.configuration.security;

/**
 * Client credential: the secret key used to sign in.
 */
public class SCASecretKeyConfiguration {

    private String secretKey;

    /**
     * Null until bound; returned exactly as configured.
     */
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
