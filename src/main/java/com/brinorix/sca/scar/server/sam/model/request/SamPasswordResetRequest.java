/*
 * Immutable body for a password reset call, carrying only the email address.
 */
package com.brinorix.sca.scar.server.sam.model.request;

public class SamPasswordResetRequest {

    private final String email;

    public String getEmail() {
        return email;
    }

    public SamPasswordResetRequest(String email) {
        this.email = email;
    }
}
