/*
 * Property prefixes built by joining segments with dots, e.g. ORIENTDB_SERVER is
 * sca.scar.orientdb.server and SAM_CLIENTS is sca.clients.sam. CLIENTS does not sit under ROOT.
 */
package com.brinorix.sca.scar.server.application.configuration;

public class PropertyConstants {

    public static final String ROOT = "sca.scar";

    public static final String ORIENTDB = ROOT + ".orientdb";

    public static final String ORIENTDB_SERVER = ORIENTDB + ".server";

    public static final String ORIENTDB_CLIENT = ORIENTDB + ".client";

    public static final String CLIENTS = "sca.clients";

    public static final String SAM_CLIENTS = CLIENTS + ".sam";

    public static final String EXT_CLIENTS = CLIENTS + ".external";

}
