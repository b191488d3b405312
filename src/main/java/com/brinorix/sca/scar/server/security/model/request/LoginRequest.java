/*
 * Holds the email and password a client posts to sign in; its getters and setters let a JSON
 * mapper fill it.
 */
package com.brinorix.sca.scar.server.security.model.request;

/**
 * Login payload: the email is the user name.
 */
public class LoginRequest {

    private String email;

    private String password;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
