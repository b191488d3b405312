/*
 * Groups the client-side database settings under a databases object, which starts non-null so
 * binding can fill it.
 */
package com.brinorix.sca.scar.server.orientdb.configuration;

/**
 * The databases the application connects to (bound to sca.scar.orientdb.client).
 */
public class OrientDBClientConfiguration {

    private Databases databases = new Databases();

    public Databases getDatabases() {
        return databases;
    }

    public void setDatabases(Databases databases) {
        this.databases = databases;
    }

    public static class Databases {

        /**
         * Settings of the bom database; null until bound.
         */
        private RemoteDatabase bom;

        public RemoteDatabase getBom() {
            return bom;
        }

        public void setBom(RemoteDatabase bom) {
            this.bom = bom;
        }
    }
}
