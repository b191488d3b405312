/*
 * Property tree for the SAM clients: a gateway value, a security section with an enabled flag and
 * an authentication client, and a services section with accounts, data and publik clients. Each
 * client type binds ServiceClientProperties to a Paths class that lists its endpoint paths.
 * @NotNull marks the values required when the properties are validated.
 */
package com.brinorix.sca.scar.server.sam.configuration;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SamClientsProperties {

    @Getter
    @Setter
    public static class SamServicesConfiguration {
        private SamAccountsClientConfiguration accounts;
        private ScaDataApiClientConfiguration data;
        private SamPublicClientConfiguration publik;
    }

    @Getter
    @Setter
    public static class SamSecurityConfiguration {
        private boolean enabled;
        private SamAuthenticationClientConfiguration authentication;
    }

    /**
     * These empty subclasses fix the generic Paths type, so each client section binds to its own
     * set of paths.
     */
    public static class SamAccountsClientConfiguration extends ServiceClientProperties<SamAccountsPaths> {}
    public static class SamAuthenticationClientConfiguration extends ServiceClientProperties<SamAuthenticationPaths> {}
    public static class SamPublicClientConfiguration extends ServiceClientProperties<SamPublicPaths> {}
    public static class ScaDataApiClientConfiguration extends ServiceClientProperties<ScaDataApiPaths> {}

    @Getter
    @Setter
    public static class SamAccountsPaths implements ServiceClientProperties.Paths {
        @NotNull
        private String accountWithId;
        @NotNull
        private String sbomIdentityForAccount;
        @NotNull
        private String usageStatsForAccount;
    }

    @Getter
    @Setter
    public static class SamAuthenticationPaths implements ServiceClientProperties.Paths {
        @NotNull
        private String signUp;
        @NotNull
        private String signIn;
        @NotNull
        private String renew;
    }

    @Getter
    @Setter
    public static class SamPublicPaths implements ServiceClientProperties.Paths {
        @NotNull
        private String resetPassword;
    }

    @Getter
    @Setter
    public static class ScaDataApiPaths implements ServiceClientProperties.Paths {
        @NotNull
        private String context;
        @NotNull
        private String fingerprint;
        @NotNull
        private String projects;
        @NotNull
        private String dependencies;
        @NotNull
        private String dependencyNext;
        @NotNull
        private String vulnerability;
    }

    /**
     * Every root field is marked required, so the gateway, security and services sections must all
     * be present.
     */
    @NotNull
    private String gateway;
    @NotNull
    private SamSecurityConfiguration security;
    @NotNull
    private SamServicesConfiguration services;
}
