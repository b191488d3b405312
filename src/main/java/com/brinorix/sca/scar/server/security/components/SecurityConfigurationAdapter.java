package com.brinorix.sca.scar.server.security.components;

import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.csrf.CsrfTokenRepository;

/**
 * MULTI_USER web security: login through the auth resource (session cookie), CSRF token in a cookie,
 * everything but the public patterns needs an authenticated user.
 */
public class SecurityConfigurationAdapter extends WebSecurityConfigurerAdapter {

    private final CsrfTokenRepository csrfTokenRepository;

    public SecurityConfigurationAdapter(CsrfTokenRepository csrfTokenRepository) {
        this.csrfTokenRepository = csrfTokenRepository;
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
            // Sign in, sign out and owner reset
            "/resources/auth/**"
    };

    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // The 401 entry point answers unauthenticated calls with a bare status instead of
        // redirecting to a login page.
        http.csrf().csrfTokenRepository(csrfTokenRepository)
                .and()
                .exceptionHandling().authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
                .and()
                .antMatcher("/**").authorizeRequests()
                .antMatchers(PUBLIC_PATTERNS)
                .permitAll()
                .anyRequest().authenticated();
    }
}
