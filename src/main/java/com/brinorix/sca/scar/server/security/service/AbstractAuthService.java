/*
 * Implements AuthService with empty bodies, so in modes that use it, login, logout and owner reset
 * calls have no effect; AuthServiceImpl extends it.
 */
package com.brinorix.sca.scar.server.security.service;

import com.brinorix.sca.scar.server.security.model.request.LoginRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbstractAuthService implements AuthService {
    @Override
    public void login(LoginRequest request) {
        // Do nothing...
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // Do nothing...
    }

    @Override
    public void resetOwner(String email, String password) {
        // Do nothing...
    }
}
