/*
 * Wires token authentication into a Jersey server when both sca.authentication.enabled and
 * sca.authentication.token.server.enabled are "true" and ResourceConfig is on the classpath. It
 * runs after SCAAuthenticationAutoConfiguration, so the JWT reader and validator defined there
 * take precedence and the fallbacks here only fill gaps. Once a ResourceConfig bean exists, the
 * nested setup registers TokenValidationProvider, TokenPrincipalProvider and
 * PrincipalAuthorizationProvider on it.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.security.SecurityPackage;
import com.brinorix.sca.security.domain.SCAUserPrincipal;
import com.brinorix.sca.security.provider.jaxrs.PrincipalAuthorizationProvider;
import com.brinorix.sca.security.provider.jaxrs.TokenPrincipalProvider;
import com.brinorix.sca.security.provider.jaxrs.TokenValidationProvider;
import com.brinorix.sca.security.reader.TokenReader;
import com.brinorix.sca.security.validator.TokenValidator;
import com.brinorix.sca.starter.annotation.ConditionalAuthentication;

import javax.annotation.PostConstruct;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jersey.JerseyAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalAuthentication
@ConditionalOnProperty(
        prefix = "sca.authentication.token.server",
        name = "enabled",
        havingValue = "true"
)
@ConditionalOnClass({ ResourceConfig.class, SecurityPackage.class })
@AutoConfigureBefore({
        JerseyAutoConfiguration.class,
        DispatcherServletAutoConfiguration.class
})
@AutoConfigureAfter({
        JacksonAutoConfiguration.class,
        SCAAuthenticationAutoConfiguration.class
})
public class SCAAuthenticationJerseyAutoConfiguration {

    // Fallback validator that throws SecurityException for every token, so any validation fails
    // until a real TokenValidator bean is defined.
    @Bean
    @ConditionalOnMissingBean
    public TokenValidator defaultTokenValidator() {
        return token -> {
            throw new SecurityException("No token validator is configured");
        };
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenReader defaultTokenReader() {
        // Fallback reader that wraps the raw token in a principal whose first three fields are
        // null and whose fourth is "unknown"; nothing in the token is parsed.
        return token -> new SCAUserPrincipal(null, null, null, "unknown", token);
    }

    @Configuration
    @ConditionalOnBean(ResourceConfig.class)
    public static class SetupResourceConfig {

        private final ResourceConfig resourceConfig;

        public SetupResourceConfig(ResourceConfig resourceConfig) {
            this.resourceConfig = resourceConfig;
        }

        /**
         * Runs once after the injected ResourceConfig is set, chaining register calls so all three
         * providers end up on that same instance.
         */
        @PostConstruct
        public void setup() {
            resourceConfig.register(TokenValidationProvider.class)
                    .register(TokenPrincipalProvider.class)
                    .register(PrincipalAuthorizationProvider.class);
        }
    }

}
