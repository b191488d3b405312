/*
 * Binds the authentication settings as a tree: token issuer, secret and lifetimes, plus a nested
 * server part saying how incoming tokens are checked. Both nested objects are created with the
 * instance, so getToken().getServer() can be chained without null checks unless a setter is handed
 * null. Unset lifetimes default to one hour for access tokens and one day for renew tokens, and
 * validation defaults to ALWAYS.
 */
package com.brinorix.sca.security.configuration;

import java.time.Duration;

/**
 * Authentication properties (prefix sca.authentication).
 */
public class SCASecurityConfiguration {

    /**
     * Created eagerly so the token settings exist even when no sca.authentication.token property
     * is given.
     */
    private TokenConfiguration token = new TokenConfiguration();

    public TokenConfiguration getToken() {
        return token;
    }

    public void setToken(TokenConfiguration token) {
        this.token = token;
    }

    /**
     * sca.authentication.token
     */
    public static class TokenConfiguration {

        /**
         * Issuer and secret have no default and stay null until bound.
         */
        private String issuer;
        private String secret;
        /**
         * Lifetime of a generated access token.
         */
        private Duration accessExpiration = Duration.ofHours(1);
        /**
         * Lifetime of a generated renew token.
         */
        private Duration renewExpiration = Duration.ofDays(1);
        /**
         * Eager like the token settings, so validation reads ALWAYS when nothing is configured.
         */
        private TokenServerConfiguration server = new TokenServerConfiguration();

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String issuer) {
            this.issuer = issuer;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public Duration getAccessExpiration() {
            return accessExpiration;
        }

        public void setAccessExpiration(Duration accessExpiration) {
            this.accessExpiration = accessExpiration;
        }

        public Duration getRenewExpiration() {
            return renewExpiration;
        }

        public void setRenewExpiration(Duration renewExpiration) {
            this.renewExpiration = renewExpiration;
        }

        public TokenServerConfiguration getServer() {
            return server;
        }

        public void setServer(TokenServerConfiguration server) {
            this.server = server;
        }
    }

    /**
     * sca.authentication.token.server: how the JAX-RS providers validate the incoming tokens.
     */
    public static class TokenServerConfiguration {

        /**
         * ALWAYS is the value used when the property is absent.
         */
        private ValidationType validation = ValidationType.ALWAYS;
        /**
         * Shared value whose Base64 form, sent in the sca-verified header, marks a token as already verified.
         */
        private String validator;

        public ValidationType getValidation() {
            return validation;
        }

        public void setValidation(ValidationType validation) {
            this.validation = validation;
        }

        public String getValidator() {
            return validator;
        }

        public void setValidator(String validator) {
            this.validator = validator;
        }

        /**
         * Three modes, set by constant name; the validator value below goes with the header check.
         */
        public enum ValidationType {
            NEVER,
            NOT_VERIFIED,
            ALWAYS
        }
    }
}
