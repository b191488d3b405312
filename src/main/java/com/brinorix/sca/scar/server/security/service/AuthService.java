package com.brinorix.sca.scar.server.security.service;

import com.brinorix.sca.scar.server.security.model.request.LoginRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication operations exposed to controllers; behaviour depends on the active connection
 * type.
 */
public interface AuthService {
    /**
     * Authenticates the user from login details
     * @param request - The login details (email and password)
     */
    void login(LoginRequest request);

    /**
     * Resets all authentication details for a request (session and cookies)
     * @param request - requesting request
     * @param response - response to send to user (to delete cookies)
     */
    void logout(HttpServletRequest request, HttpServletResponse response);

    /**
     * Resets owner account details from provides email and password
     * @param email - new email
     * @param password - new password
     */
    void resetOwner(String email, String password);
}
