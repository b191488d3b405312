/*
 * Sets up Spring Security for SAML 2.0 single sign-on. SAML login responses are checked by the
 * injected manager, and a metadata filter runs ahead of the SSO filter. CSRF tokens travel in a
 * cookie that scripts can read. A fixed list of paths is open, and every other request needs
 * authentication.
 */
package com.brinorix.sca.scar.server.security.components;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.saml2.provider.service.metadata.OpenSamlMetadataResolver;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.servlet.filter.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.saml2.provider.service.web.DefaultRelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

public class Saml2SecurityConfigurationAdapter extends WebSecurityConfigurerAdapter {



    /**
     * Handed to saml2Login, so this manager decides which SAML responses authenticate a user.
     */
    private final Saml2UserDetailsAuthenticationManager authenticationManager;

    private final RelyingPartyRegistrationRepository relyingPartyRegistrationRepository;

    public Saml2SecurityConfigurationAdapter(Saml2UserDetailsAuthenticationManager authenticationManager, RelyingPartyRegistrationRepository relyingPartyRegistrationRepository) {
        this.authenticationManager = authenticationManager;
        this.relyingPartyRegistrationRepository = relyingPartyRegistrationRepository;
    }



    private static final String[] PUBLIC_PATTERNS = {"/*",
            // Resources static files
            "/vendor/**",
            // App dynamic resources
            "/resources/sse",
            "/resources/system/bundles/**",
            "/resources/system/locales/**",
            "/resources/application/**",
            "/resources/users/whoami",
            "/login/**"
    };


    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // Looks up the registration named in the request path from the injected repository.
        RelyingPartyRegistrationResolver relyingPartyRegistrationResolver =
                new DefaultRelyingPartyRegistrationResolver(relyingPartyRegistrationRepository);


        // Serves this service provider's metadata, built by OpenSAML, before the SSO filter
        // handles the request.
        Saml2MetadataFilter filter = new Saml2MetadataFilter(
                relyingPartyRegistrationResolver,
                new OpenSamlMetadataResolver());

        // withHttpOnlyFalse lets browser scripts read the CSRF cookie and send it back; matchers
        // are checked in order, so PUBLIC_PATTERNS must come before anyRequest().
        http.csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .and()
                .saml2Login(configurer -> configurer.authenticationManager(authenticationManager))
                .addFilterBefore(filter, Saml2WebSsoAuthenticationFilter.class)
                .antMatcher("/**").authorizeRequests()
                .antMatchers(PUBLIC_PATTERNS)
                .permitAll()
                .anyRequest().authenticated();
    }
}
