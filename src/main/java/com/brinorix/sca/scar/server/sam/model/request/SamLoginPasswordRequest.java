/*
 * Immutable sign-in body holding a login and a password. Its type, loginPassword, is not
 * secretToken, so the shared sign-in path logs it as a credentials login.
 */
package com.brinorix.sca.scar.server.sam.model.request;

public class SamLoginPasswordRequest extends SamConnectionRequest {

    @Override
    public String getType() {
        return "loginPassword";
    }

    private final String login;
    private final String password;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public SamLoginPasswordRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
