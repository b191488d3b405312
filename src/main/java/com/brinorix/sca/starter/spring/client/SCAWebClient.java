/*
 * Wraps a Spring WebClient and forwards every request method to an inner client built by the
 * nested Builder. The Builder takes a caller's WebClient.Builder, lets callers adjust it, and
 * records an optional load-balancer filter and security filter. build() then sets the base URL
 * from the service configuration and adds the load-balancer filter only for discovery
 * configurations, failing if discovery is on and no qualifying filter exists. It then installs a
 * Reactor Netty connector with the configured timeouts and proxy, and lets the security filter add
 * its own filters last.
 */
package com.brinorix.sca.starter.spring.client;

import com.brinorix.sca.starter.configuration.service.SCAServiceConfiguration;
import com.brinorix.sca.starter.spring.client.filter.SCALoadbalancerFilter;
import com.brinorix.sca.starter.spring.client.filter.SCASecurityFilter;
import com.brinorix.sca.util.java.Suppliers;

import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class SCAWebClient implements WebClient {

    /**
     * Target of every forwarded call, so mutate() returns the inner client's builder, and what
     * that builder builds is a plain WebClient rather than an SCAWebClient.
     */
    private final WebClient delegate;


    /**
     * A null builder is rejected up front with an IllegalArgumentException that carries no
     * message.
     */
    public static Builder builder(WebClient.Builder builder) {
        return new Builder(Optional.ofNullable(builder).orElseThrow(IllegalArgumentException::new));
    }

    private SCAWebClient(WebClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public RequestHeadersUriSpec<?> get() {
        return delegate.get();
    }

    @Override
    public RequestHeadersUriSpec<?> head() {
        return delegate.head();
    }

    @Override
    public RequestBodyUriSpec post() {
        return delegate.post();
    }

    @Override
    public RequestBodyUriSpec put() {
        return delegate.put();
    }

    @Override
    public RequestBodyUriSpec patch() {
        return delegate.patch();
    }

    @Override
    public RequestHeadersUriSpec<?> delete() {
        return delegate.delete();
    }

    @Override
    public RequestHeadersUriSpec<?> options() {
        return delegate.options();
    }

    @Override
    public RequestBodyUriSpec method(HttpMethod method) {
        return delegate.method(method);
    }

    @Override
    public WebClient.Builder mutate() {
        return delegate.mutate();
    }


    public static class Builder {

        /**
         * configure and build both work on this builder in place rather than on a copy.
         */
        private final WebClient.Builder defaultBuilder;

        /**
         * For this field and the next, a null argument is ignored and the last non-null value set
         * wins.
         */
        private SCALoadbalancerFilter loadbalancerFilter;
        private SCASecurityFilter securityFilter;


        Builder(WebClient.Builder defaultBuilder) {
            this.defaultBuilder = defaultBuilder;
        }

        /**
         * The consumer runs at once against the shared builder, so build() later replaces any base
         * URL or client connector it sets.
         */
        public Builder configure(Consumer<WebClient.Builder> consumeDefaultBuilder) {
            Optional.ofNullable(consumeDefaultBuilder).ifPresent(c -> c.accept(defaultBuilder));
            return this;
        }

        public Builder addLoadbalancer(SCALoadbalancerFilter filter) {
            Optional.ofNullable(filter).ifPresent(fn -> loadbalancerFilter = fn);
            return this;
        }

        public Builder addSecurityFilter(SCASecurityFilter filter) {
            Optional.ofNullable(filter).ifPresent(fn -> securityFilter = fn);
            return this;
        }

        public SCAWebClient build(SCAServiceConfiguration<?> serviceConfiguration) {
            WebClient.Builder builder = Optional.ofNullable(defaultBuilder).orElseGet(WebClient::builder)
                    .baseUrl(WebClients.baseUrl(serviceConfiguration));


            // Empty unless a filter was added and it is the Spring Cloud reactor load-balancer
            // class.
            Optional<ExchangeFilterFunction> optionalFilter = Optional.ofNullable(loadbalancerFilter)
                    .flatMap(SCALoadbalancerFilter::getFilterFunction);

            // Throws IllegalStateException when discovery is true but no qualifying load-balancer
            // filter is present.
            Optional.ofNullable(serviceConfiguration).filter(SCAServiceConfiguration::isDiscovery)
                    .ifPresent(c -> optionalFilter.orElseThrow(Suppliers.illegalState(
                            "Your configuration (discovery: true) must have loadbalancer filter. But it is not present")
                    ));
            // A non-discovery configuration never receives the load-balancer filter, even when one
            // was added.
            optionalFilter.filter(f -> serviceConfiguration.isDiscovery())
                    .ifPresent(builder::filter);


            // The function from configureTcpClient is applied through HttpClient.tcpConfiguration,
            // and the resulting connector replaces any set through configure.
            Optional.of(serviceConfiguration)
                    .map(WebClients::configureTcpClient)
                    .map(HttpClient.create()::tcpConfiguration)
                    .map(ReactorClientHttpConnector::new)
                    .ifPresent(builder::clientConnector);


            // Filters run in the order they were added: those from configure first, then the
            // load-balancer filter, then the security filters.
            return new SCAWebClient(
                    Optional.ofNullable(securityFilter)
                            .map(f -> f.addSecurityFilter(builder))
                            .orElse(builder).build()
            );
        }
    }
}
