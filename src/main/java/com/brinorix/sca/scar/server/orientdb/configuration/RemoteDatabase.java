package com.brinorix.sca.scar.server.orientdb.configuration;

/**
 * A database reached over the binary protocol, on {@code hostname:port} (port 2424 when unset).
 */
public class RemoteDatabase extends Database {

    private String hostname;
    /**
     * Integer so an unset port stays null, distinct from an explicit 0.
     */
    private Integer port;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
