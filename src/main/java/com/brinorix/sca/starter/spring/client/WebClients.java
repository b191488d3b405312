/*
 * Static helpers for the client: building a base URL from a service configuration and classifying
 * errors raised by calls. They also add a filter that sends an application-name header, and build
 * a TcpClient customizer for connect timeout, read timeout and HTTP proxy. SCAWebClient.Builder
 * uses baseUrl and configureTcpClient while building its client.
 */
package com.brinorix.sca.starter.spring.client;

import com.brinorix.sca.starter.configuration.service.SCAServiceConfiguration;
import com.brinorix.sca.util.java.Optionals;

import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.ConnectException;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.netty.transport.ProxyProvider;
import reactor.netty.tcp.TcpClient;

public final class WebClients {

    public static final String DEFAULT_LB_SCHEME = "lb";

    public static String baseUrl(SCAServiceConfiguration<?> configuration, String loadbalancerScheme) {
        if (!configuration.isDiscovery() && configuration.getPort() > 0) {
            return String.format("%s://%s:%d",
                    configuration.isSecured() ? "https" : "http",
                    configuration.getHost(), configuration.getPort());
        } else {
            return String.format("%s://%s",
                    configuration.isDiscovery() ? Optionals.ofEmptyString(loadbalancerScheme).orElse(DEFAULT_LB_SCHEME) :
                            configuration.isSecured() ? "https" : "http",
                    configuration.getHost());
        }
    }

    /**
     * Passes a null scheme, leaving the choice to the fallback in the two-argument form.
     */
    public static String baseUrl(SCAServiceConfiguration<?> configuration) {
        return baseUrl(configuration, null);
    }
    
    /**
     * Accepts null and returns false for it; true only for Spring's 401 Unauthorized response
     * exception.
     */
    public static boolean unauthorized(Throwable throwable) {
        return Optional.ofNullable(throwable).filter(WebClientResponseException.Unauthorized.class::isInstance).isPresent();
    }

    /**
     * Same null-tolerant test, but for the 404 NotFound response exception.
     */
    public static boolean notFoundError(Throwable throwable) {
        return Optional.ofNullable(throwable).filter(WebClientResponseException.NotFound.class::isInstance).isPresent();
    }


    /**
     * Looks in three fixed places: a ConnectTimeoutException on the throwable itself or on its
     * direct cause, or a ConnectException two levels down. The throwable must not be null, since
     * Optional.of rejects it.
     */
    public static boolean connectionError(Throwable throwable) {
        return ConnectTimeoutException.class.isInstance(throwable)
                || Optional.of(throwable).map(Throwable::getCause)
                .filter(ConnectTimeoutException.class::isInstance)
                .isPresent()
                || Optional.of(throwable).map(Throwable::getCause).map(Throwable::getCause)
                .filter(ConnectException.class::isInstance)
                .isPresent();
    }

    /**
     * If ofEmptyString yields no name, the builder is returned unchanged. Otherwise every request
     * is rebuilt with an "sca-application" header holding the Base64 of the name's bytes in the
     * default charset, for example "app" becomes "YXBw".
     */
    public static WebClient.Builder setApplicationName(WebClient.Builder builder, String application) {
        return Optionals.ofEmptyString(application)
                .map(applicationName ->
                        builder.filter(
                                (request, next) -> next.exchange(ClientRequest.from(request)
                                        .header("sca-application", Base64.getEncoder().encodeToString(applicationName.getBytes()))
                                        .build())
                        )
                )
                .orElse(builder);
    }

    /**
     * Returns a function rather than a configured client so that it can be applied to whatever
     * TcpClient HttpClient.tcpConfiguration supplies.
     */
    public static Function<TcpClient, TcpClient> configureTcpClient(SCAServiceConfiguration<?> configuration) {
        return tcpClient -> {
            // Timeouts of 0 or 1, or a null timeout, are treated as unset: a value of 1 ms is
            // skipped, while 2 ms is applied.
            Predicate<Integer> available = i -> i > 1;
            TcpClient newTcpClient = Optional.of(configuration).map(SCAServiceConfiguration::getConnectionTimeout)
                    .filter(available)
                    .map(timeout -> tcpClient.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout))
                    .orElse(tcpClient);

            // The read-timeout handler is appended to each new connection's pipeline and fires
            // when no data is read within the given milliseconds.
            TcpClient tcpClientWithTimeout = Optional.of(configuration)
                    .map(SCAServiceConfiguration::getReadTimeout)
                    .filter(available)
                    .map(timeout -> newTcpClient
                            .doOnConnected(connection ->
                                    connection.addHandlerLast(new ReadTimeoutHandler(timeout, TimeUnit.MILLISECONDS))))
                    .orElse(newTcpClient);

            // A proxy is set only when the proxy host is present per ofEmptyString; it is always
            // of HTTP type.
            return Optional.of(configuration).map(SCAServiceConfiguration::getProxyHost)
                    .flatMap(Optionals::ofEmptyString)
                    .map(h -> tcpClientWithTimeout.proxy(proxySpec -> {
                        ProxyProvider.Builder builder =
                                proxySpec.type(ProxyProvider.Proxy.HTTP).host(h);
                        // The port is set only when positive; otherwise it is left to the proxy
                        // provider's default.
                        Optional.of(configuration).map(SCAServiceConfiguration::getProxyPort)
                                .filter(p -> p > 0)
                                .ifPresent(builder::port);
                    }))
                    .orElse(tcpClientWithTimeout);
        };
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private WebClients() {
        throw new AssertionError();
    }
}
