package com.brinorix.sca.starter.configuration.service.client;

import com.brinorix.sca.starter.configuration.security.SCASecretKeyConfiguration;
import com.brinorix.sca.starter.configuration.service.SCAAuthenticationServiceConfiguration;

/**
 * CAST Service client configuration.
 *
 * @see SCAAuthenticationServiceConfiguration
 */
public class SCAServiceClientConfiguration {

    /**
     * Disabled unless the property is set explicitly.
     */
    private boolean enabled = false;

    /**
     * Null until bound from configuration; callers must handle a missing security block.
     */
    private SCASecurityConfiguration security;

    /**
     * Client-level switch, independent of the nested security flag.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SCASecurityConfiguration getSecurity() {
        return security;
    }

    public void setSecurity(SCASecurityConfiguration security) {
        this.security = security;
    }

    /**
     *
     * Configuration of how the client should communicate with the server.
     *
     *
     */
    public static class SCASecurityConfiguration {

        /**
         * Indicate if the client should send security information to the server.
         *
         * All data defined in {@link #authentication} and {@link #credential} are used only
         * if this parameters is enabled, otherwise nothing is send to the server when call is done.
         */
        private boolean enabled = false;

        /**
         * Info used to query Authentication server.
         *
         * @see SCAAuthenticationServiceConfiguration
         */
        private SCAAuthenticationServiceConfiguration authentication;

        /**
         * Secret key where retrieve client-credentials.
         */
        private SCASecretKeyConfiguration credential;

        /**
         * Rate to renew a credential token when it's possible.
         */
        private Long autoRenewRate;

        /**
         * When false, authentication and credential are ignored and nothing is sent.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * May be null when no authentication server is configured.
         */
        public SCAAuthenticationServiceConfiguration getAuthentication() {
            return authentication;
        }

        public void setAuthentication(SCAAuthenticationServiceConfiguration authentication) {
            this.authentication = authentication;
        }

        /**
         * May be null when no secret key is configured.
         */
        public SCASecretKeyConfiguration getCredential() {
            return credential;
        }

        public void setCredential(SCASecretKeyConfiguration credential) {
            this.credential = credential;
        }

        /**
         * Boxed, so null means no renew rate was configured; the unit is not fixed here.
         */
        public Long getAutoRenewRate() {
            return autoRenewRate;
        }

        public void setAutoRenewRate(Long autoRenewRate) {
            this.autoRenewRate = autoRenewRate;
        }
    }

}
