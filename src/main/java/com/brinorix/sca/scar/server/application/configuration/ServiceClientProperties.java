package com.brinorix.sca.scar.server.application.configuration;

/**
 * Settings of a client of a remote HTTP service: where it is ({@code http[s]://host[:port]}), the
 * timeouts (ms), an optional HTTP proxy, and the service paths.
 *
 * @param <P> the paths of the service
 */
public class ServiceClientProperties<P extends ServiceClientProperties.Paths> {

    private String host;
    /**
     * 0 (unset) leaves the port out of the URL.
     */
    private int port;
    private boolean secured;
    /**
     * These timeouts are Integers, so null means the property is not set. Port, being an int, uses
     * 0 for that.
     */
    private Integer connectionTimeout;
    private Integer readTimeout;
    /**
     * This is null unless a proxy is configured; the proxy's own host and port may also be null.
     */
    private ProxyConfiguration proxy;
    /**
     * Typed by P, so each service binds its own set of paths.
     */
    private P paths;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public ProxyConfiguration getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }

    public P getPaths() {
        return paths;
    }

    public void setPaths(P paths) {
        this.paths = paths;
    }

    /**
     * Marker of the paths of a service.
     */
    public interface Paths {
    }

    /**
     * Host and port of the HTTP proxy. The port is an Integer, so it may be left unset.
     */
    public static class ProxyConfiguration {

        private String host;
        private Integer port;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }
    }
}
