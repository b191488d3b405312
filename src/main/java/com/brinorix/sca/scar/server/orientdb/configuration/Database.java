package com.brinorix.sca.scar.server.orientdb.configuration;

/**
 * A database: its name and the user to reach it.
 */
public class Database {

    /**
     * Both fields are null until set; nothing here gives defaults.
     */
    private String name;
    private UserConfiguration user;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserConfiguration getUser() {
        return user;
    }

    public void setUser(UserConfiguration user) {
        this.user = user;
    }
}
