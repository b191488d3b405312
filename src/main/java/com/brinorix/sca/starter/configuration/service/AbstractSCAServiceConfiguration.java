/*
 * Holds the connection settings of one SCA service as bindable fields with setters, exposed
 * through the getters of the service interface. Subclasses fix the paths type. Unset values keep
 * their defaults: no discovery, port 0, not secured, and null proxy and timeouts.
 */
package com.brinorix.sca.starter.configuration.service;

import com.brinorix.sca.starter.configuration.path.SCAPaths;

/**
 * Bindable base of {@link SCAServiceConfiguration}; the paths are given by the subclasses.
 *
 * @param <PATH> Paths usage
 */
public abstract class AbstractSCAServiceConfiguration<PATH extends SCAPaths> implements SCAServiceConfiguration<PATH> {

    /**
     * Off by default, so host and port are used unless discovery is switched on.
     */
    private boolean discovery = false;
    private String host;
    /**
     * 0 leaves the port out of the URL.
     */
    private Integer port = 0;
    /**
     * False by default; only an explicit setting turns it on.
     */
    private boolean secured = false;
    /**
     * Proxy host and port are null until set; boxed types let "not set" differ from 0.
     */
    private String proxyHost;
    private Integer proxyPort;
    /**
     * Null timeouts mean no value was configured, which callers must handle rather than read as 0.
     */
    private Integer connectionTimeout;
    private Integer readTimeout;

    @Override
    public boolean isDiscovery() {
        return discovery;
    }

    public void setDiscovery(boolean discovery) {
        this.discovery = discovery;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Override
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }
}
