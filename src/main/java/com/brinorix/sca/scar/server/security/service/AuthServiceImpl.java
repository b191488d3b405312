/*
 * Performs password login, logout and owner-account reset for multi-user mode. Login hands the
 * email and password to the injected AuthenticationManager and stores the result in the current
 * thread's security context. Logout deletes the CSRF token and clears that context. Owner reset
 * delegates entirely to OwnerWriter.
 */
package com.brinorix.sca.scar.server.security.service;

import com.brinorix.sca.scar.server.security.model.request.LoginRequest;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.csrf.CsrfTokenRepository;

public class AuthServiceImpl extends AbstractAuthService {
    private final AuthenticationManager authenticationManager;
    private final CsrfTokenRepository csrfTokenRepository;
    private final OwnerWriter ownerWriter;

    @Override
    public void login(LoginRequest request) {
        try {
            // The email serves as the principal name; authenticate throws on failure, so the
            // context is only updated after a successful check.
            final Authentication authentication = authenticationManager
                    .authenticate(new UsernamePasswordAuthenticationToken(request.getEmail(), request.getPassword()));
            SecurityContextHolder.getContext().setAuthentication(authentication);
        } catch (BadCredentialsException e) {
            // The fully qualified name avoids a clash with the imported Spring class of the same
            // simple name. Only bad credentials are converted to the application's
            // "bad_credentials" error; any other authentication exception propagates unchanged.
            throw new com.brinorix.sca.scar.server.security.exception.BadCredentialsException(e);
        }
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // Saving a null token makes CookieCsrfTokenRepository write an empty cookie that expires
        // at once, deleting the CSRF cookie from the browser.
        csrfTokenRepository.saveToken(null, request, response);

        final SecurityContext context = SecurityContextHolder.getContext();
        // Nulling the authentication first also affects any other holder of this same context
        // object, not just the thread-local slot that clearContext empties next.
        context.setAuthentication(null);
        SecurityContextHolder.clearContext();
    }

    @Override
    public void resetOwner(String email, String password) {
        this.ownerWriter.resetOwnerAccount(email, password);
    }

    public AuthServiceImpl(AuthenticationManager authenticationManager, CsrfTokenRepository csrfTokenRepository, OwnerWriter ownerWriter) {
        this.authenticationManager = authenticationManager;
        this.csrfTokenRepository = csrfTokenRepository;
        this.ownerWriter = ownerWriter;
    }
}
