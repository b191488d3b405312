/*
 * Picks the security wiring from the sca.scar.connectionType property. MULTI_USER checks usernames
 * and passwords against the user store, with BCrypt hashing, a cookie-based CSRF token and
 * SameSite=Strict cookies. SAML_USER builds one SAML relying-party registration from metadata and
 * authenticates through a SAML-specific manager. SINGLE_USER, also chosen when the property is
 * absent, registers only an empty SsoProperties and a do-nothing AuthService. Each of the three
 * setups supplies its own AuthService and SsoProperties beans, while the password encoder is
 * declared at the top level and exists in every mode.
 */
package com.brinorix.sca.scar.server.security.ioc;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.SsoProperties;
import com.brinorix.sca.scar.server.security.components.Saml2SecurityConfigurationAdapter;
import com.brinorix.sca.scar.server.security.components.Saml2UserDetailsAuthenticationManager;
import com.brinorix.sca.scar.server.security.components.SecurityConfigurationAdapter;
import com.brinorix.sca.scar.server.security.service.AbstractAuthService;
import com.brinorix.sca.scar.server.security.service.AuthService;
import com.brinorix.sca.scar.server.security.service.AuthServiceImpl;
import com.brinorix.sca.scar.server.security.service.UserDetailsServiceImpl;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;

import java.util.Optional;

import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml2.provider.service.registration.InMemoryRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRepository;

@Configuration
public class SecurityIOC {
    /**
     * Declared outside the nested setups, so this encoder bean is present whatever connectionType
     * is set; stored password hashes must be BCrypt hashes for matching to succeed.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Configuration
    @EnableWebSecurity
    @EnableGlobalMethodSecurity(
            prePostEnabled = true,
            securedEnabled = true,
            jsr250Enabled = true
    )
    @ConditionalOnProperty(
            prefix = "sca.scar",
            name = "connectionType",
            havingValue = "MULTI_USER"
    )
    public static class MultiUserSetup {
        @Bean
        public UserDetailsServiceImpl userDetailsService(UserDao userDao) {
            return new UserDetailsServiceImpl(userDao);
        }

        @Bean
        public SecurityConfigurationAdapter adapter(CsrfTokenRepository csrfTokenRepository) {
            return new SecurityConfigurationAdapter(csrfTokenRepository);
        }

        /**
         * Exposes the manager that Spring Security's global authentication configuration builds,
         * which picks up the UserDetailsService and PasswordEncoder beans, so AuthServiceImpl can
         * call authenticate directly.
         */
        @Bean
        public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
            return configuration.getAuthenticationManager();
        }

        /**
         * HttpOnly is off so browser scripts can read the CSRF cookie and send it back in a
         * header; this one instance is shared with the adapter and AuthServiceImpl, so logout
         * clears the same cookie that requests are checked against.
         */
        @Bean
        public CsrfTokenRepository csrfTokenRepository() {
            return CookieCsrfTokenRepository.withHttpOnlyFalse();
        }

        @Bean
        public AuthService authService(AuthenticationManager authenticationManager, CsrfTokenRepository csrfTokenRepository, OwnerWriter ownerWriter) {
            return new AuthServiceImpl(authenticationManager, csrfTokenRepository, ownerWriter);
        }

        @Bean
        public SsoProperties ssoConfiguration() {
            return new SsoProperties();
        }

        @Bean
        public TomcatContextCustomizer sameSiteCookiesConfig() {
            // Replaces Tomcat's cookie processor so every cookie Tomcat writes, including the
            // session and CSRF cookies, carries SameSite=Strict.
            return context -> {
                final Rfc6265CookieProcessor cookieProcessor = new Rfc6265CookieProcessor();
                cookieProcessor.setSameSiteCookies(SameSiteCookies.STRICT.getValue());
                context.setCookieProcessor(cookieProcessor);
            };
        }
    }

    /**
     * Active only when connectionType equals SAML_USER, with the same method-security flags as the
     * multi-user setup.
     */
    @Configuration
    @EnableWebSecurity
    @EnableGlobalMethodSecurity(
            prePostEnabled = true,
            securedEnabled = true,
            jsr250Enabled = true
    )
    @ConditionalOnProperty(
            prefix = "sca.scar",
            name = "connectionType",
            havingValue = "SAML_USER"
    )
    public static class SamlUserSetup {
        @Bean
        public Saml2UserDetailsAuthenticationManager authenticationManager(UserDao userDao, UserRoleDao userRoleDao) {
            return new Saml2UserDetailsAuthenticationManager(userDao, userRoleDao);
        }

        @Bean
        public Saml2SecurityConfigurationAdapter securityConfigurationAdapter(Saml2UserDetailsAuthenticationManager authenticationManager, RelyingPartyRegistrationRepository relyingPartyRegistrationRepository) {
            return new Saml2SecurityConfigurationAdapter(authenticationManager, relyingPartyRegistrationRepository);
        }

        @Bean
        public RelyingPartyRegistration relyingPartyRegistration(ScarServerProperties config) {
            // If the properties object or its SAML section is null, startup fails with "Missing
            // SAML configuration". Otherwise the asserting party's metadata is read from the
            // configured location while this bean is built, so unreachable or invalid metadata
            // also stops startup.
            return Optional.ofNullable(config)
                    .map(ScarServerProperties::getSaml)
                    .map((saml) -> RelyingPartyRegistrations.fromMetadataLocation(saml.getMetadataLocation())
                            .registrationId(saml.getRegistrationId())
                            .build()
                    )
                    .orElseThrow(() -> new IllegalStateException("Missing SAML configuration"));
        }

        @Bean
        public RelyingPartyRegistrationRepository relyingPartyRegistrationRepository(RelyingPartyRegistration relyingPartyRegistration) {
            // Holds exactly this one registration; a lookup by any other registration id finds
            // nothing.
            return new InMemoryRelyingPartyRegistrationRepository(relyingPartyRegistration);
        }

        /**
         * The registration parameter forces the bean above to be built first, and that bean
         * already throws when the SAML section is missing, so the unchecked getSaml() call on the
         * next lines runs only with SAML configured.
         */
        @Bean
        public SsoProperties ssoConfiguration(ScarServerProperties config, RelyingPartyRegistration registration) {
            final SsoProperties sso = new SsoProperties();
            sso.setRegistrationId(registration.getRegistrationId());
            sso.setMetadataUrl(config.getSaml().getMetadataLocation());
            sso.setSingleSignOnUrl(registration.getAssertingPartyDetails().getSingleSignOnServiceLocation());
            return sso;
        }

        @Bean
        public AuthService authService() {
            // In SAML mode, login, logout and owner reset through AuthService have no effect.
            return new AbstractAuthService();
        }
    }

    /**
     * matchIfMissing makes this the default when connectionType is not set at all; unlike the
     * other two setups it enables neither web nor method security here.
     */
    @Configuration
    @ConditionalOnProperty(
            prefix = "sca.scar",
            name = "connectionType",
            havingValue = "SINGLE_USER",
            matchIfMissing = true
    )
    public static class SingleUserSetup {
        @Bean
        public SsoProperties ssoConfiguration() {
            return new SsoProperties();
        }

        @Bean
        public AuthService authService() {
            return new AbstractAuthService();
        }
    }
}
