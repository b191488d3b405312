package com.brinorix.sca.scar.server.orientdb.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of the embedded OrientDB server (bound to sca.scar.orientdb.server): its root user, the
 * database it holds, its binary listener, extra server properties and Studio.
 */
public class EmbeddedServerConfiguration {

    /**
     * Root and database have no default and stay null until set; the other settings start from
     * empty objects.
     */
    private UserConfiguration root;
    private Database database;
    private Listener binary = new Listener();
    /**
     * LinkedHashMap keeps the properties in the order they were given.
     */
    private Map<String, String> properties = new LinkedHashMap<>();
    private StudioConfiguration studio = new StudioConfiguration();

    public UserConfiguration getRoot() {
        return root;
    }

    public void setRoot(UserConfiguration root) {
        this.root = root;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Listener getBinary() {
        return binary;
    }

    public void setBinary(Listener binary) {
        this.binary = binary;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public StudioConfiguration getStudio() {
        return studio;
    }

    public void setStudio(StudioConfiguration studio) {
        this.studio = studio;
    }

    /**
     * A network listener: the address to listen on and the port range to try (e.g. 2424-2430).
     */
    public static class Listener {

        /**
         * Null until set; no default address is given here.
         */
        private String host;
        /**
         * Kept as text so a range can be given; it is not parsed here.
         */
        private String ports;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getPorts() {
            return ports;
        }

        public void setPorts(String ports) {
            this.ports = ports;
        }
    }
}
