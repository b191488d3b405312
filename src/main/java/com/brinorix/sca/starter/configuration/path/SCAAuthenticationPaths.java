package com.brinorix.sca.starter.configuration.path;

/**
 * Paths of the authentication server.
 */
public class SCAAuthenticationPaths implements SCAPaths {

    /**
     * Sign-in path (POST of the credential).
     */
    private String signIn;

    /**
     * Token renewal path (GET with the renew token as "token" query parameter).
     */
    private String renew;

    /**
     * Both paths are null until bound; no default is given here.
     */
    public String getSignIn() {
        return signIn;
    }

    public void setSignIn(String signIn) {
        this.signIn = signIn;
    }

    public String getRenew() {
        return renew;
    }

    public void setRenew(String renew) {
        this.renew = renew;
    }
}
