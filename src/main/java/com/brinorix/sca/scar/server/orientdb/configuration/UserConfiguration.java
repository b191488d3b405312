/*
 * Login and password pair, used both for the embedded server's root user and for a database's
 * user.
 */
package com.brinorix.sca.scar.server.orientdb.configuration;

/**
 * OrientDB credentials.
 */
public class UserConfiguration {

    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
