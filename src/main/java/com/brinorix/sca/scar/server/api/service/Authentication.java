/*
 * Exposes JSON POST endpoints under auth for login, logout and owner reset, and hands the session
 * work to AuthService. Logout first runs AuthService, then expires the session cookie and
 * invalidates any existing HTTP session. Reset first checks the given email and password with a
 * blocking sign-in on samAuthenticationRequester. Only after that succeeds does it ask AuthService
 * to reset the owner, so a failed or empty sign-in leaves the owner unchanged.
 */
package com.brinorix.sca.scar.server.api.service;

import com.brinorix.sca.scar.server.sam.exception.CannotConnectToSamException;
import com.brinorix.sca.scar.server.sam.requester.SamAuthenticationRequester;
import com.brinorix.sca.scar.server.security.model.request.LoginRequest;
import com.brinorix.sca.scar.server.security.service.AuthService;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.web.reactive.function.client.WebClientResponseException;

@Singleton
@Path("auth")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class Authentication {

    /**
     * Name of the servlet session cookie that logout overwrites with an expired copy.
     */
    private static final String ACCESS_TOKEN = "JSESSIONID";

    private final SamAuthenticationRequester samAuthenticationRequester;

    private final AuthService authService;

    @Inject
    public Authentication(final SamAuthenticationRequester samAuthenticationRequester,
                          final AuthService authService) {
        this.samAuthenticationRequester = samAuthenticationRequester;
        this.authService = authService;
    }

    @POST
    @Path("login")
    public Response login(final LoginRequest request) {
        authService.login(request);
        return Response.ok().build();
    }

    @POST
    @Path("logout")
    public Response logout(@Context final HttpServletRequest request, @Context final HttpServletResponse response) {
        authService.logout(request, response);
        // A null value with max age zero tells the browser to delete the cookie. The path must
        // match the one the cookie was set with: a context path of /app gives /app/, and an empty
        // context path gives /.
        Cookie cookie = new Cookie(ACCESS_TOKEN, null);
        String cookiePath = request.getContextPath() + "/";
        cookie.setPath(cookiePath);
        cookie.setMaxAge(0);
        // The Secure flag follows the current request, so an HTTPS logout sends a Secure deletion
        // cookie.
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
        // Passing false avoids creating a fresh session only to invalidate it.
        final HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        return Response.ok().build();
    }

    @POST
    @Path("reset")
    public Response resetOwner(final LoginRequest req) {
        final String email = req.getEmail();
        final String password = req.getPassword();
        // Blocks the calling thread until sign-in finishes. Unauthorized is a subclass of
        // WebClientResponseException, so its check comes first and replaces the error with a
        // RuntimeException, which the broader check then no longer matches. Other response errors
        // become CannotConnectToSamException, and an empty result also throws
        // CannotConnectToSamException, with no cause.
        samAuthenticationRequester.signInWithPassword(email, password)
                .doOnError(WebClientResponseException.Unauthorized.class::isInstance, t -> {
                    throw new RuntimeException(t);
                })
                .doOnError(WebClientResponseException.class::isInstance, t -> {
                    throw new CannotConnectToSamException(t);
                })
                .blockOptional()
                .orElseThrow(() -> new CannotConnectToSamException(null));

        // Reached only when the sign-in above produced a value.
        authService.resetOwner(email, password);
        return Response.accepted().build();
    }
}
