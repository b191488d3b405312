package com.brinorix.sca.starter.configuration.service;

import com.brinorix.sca.starter.configuration.path.SCAPaths;

/**
 * Communication with a server
 *
 *
 * / sca /
 * ....................... / discovery
 * ....................... / host
 * ....................... / port
 *
 * @param <PATH> Paths usage
 * @see SCAPaths
 */
public interface SCAServiceConfiguration<PATH extends SCAPaths> {

    /**
     * Indicate if a discovery should be done instead host / port.
     *
     * @return true do a discovery (Eureka for example), false otherwise.
     */
    boolean isDiscovery();

    /**
     * Indicate the host of the server.
     *
     * if Discovery is enabled, the host can be the name of the server.
     *
     * @return Server host
     */
    String getHost();

    /**
     * Indicate the port of the server.
     *
     * if Discovery is enabled, this properties is not used.
     *
     * @return Server port
     */
    Integer getPort();

    /**
     * Indicate if the communication should be done using HTTPS or HTTP
     *
     * @return True if HTTPS, false otherwise.
     */
    boolean isSecured();

    /**
     *
     * Proxy host
     *
     * @return the Proxy host
     *
     */
    String getProxyHost();

    /**
     * Proxy port
     * @return the proxy port
     */
    Integer getProxyPort();

    /**
     * Connection TimeOut
     * @return the connection timeout
     */
    Integer getConnectionTimeout();

    /**
     *
     * Read TimeOut
     * @return the read timeout
     *
     */
    Integer getReadTimeout();

    /**
     * Mapping of all routes used by the server.
     * @return server paths
     */
    PATH getPaths();

}
