/*
 * Builds base URLs and Reactor Netty connectors for outbound WebClient calls from
 * ServiceClientProperties, and sorts call failures into categories. clientConnector turns the
 * properties into a TcpClient customiser, hands it to an HttpClient and wraps that in a
 * ReactorClientHttpConnector. The customiser layers three settings in order: connection timeout,
 * then read timeout, then HTTP proxy. The three predicates let callers tell network failures, 5xx
 * responses and 4xx responses apart.
 */
package com.brinorix.sca.scar.server.sam.utils;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;
import reactor.netty.tcp.TcpClient;

public class WebClientUtils {



    /**
     * Matched with isInstance, so subclasses of these types also count as network failures. This
     * includes the ReadTimeoutException raised by the read handler that configureTcpClient
     * installs.
     */
    private final static List<Class<? extends Throwable>> NETWORK_ERROR_TYPES = Arrays.asList(UnknownHostException.class, NoRouteToHostException.class, ConnectException.class, SSLException.class, ReadTimeoutException.class);

    /**
     * Creates base URL using server configuration.
     *
     * @param config Server configuration.
     * @return Base URL.
     */
    @NotNull
    public static String baseUrl(@NotNull final ServiceClientProperties<?> config) {

        return String.format("%s://%s%s",
                config.isSecured() ? "https" : "http",
                config.getHost(),
                config.getPort() > 0 ? (":" + config.getPort()) : ""
        );
    }


    /**
     * Creates a CLient connector with specific configuration.
     *
     * @param configuration Server configuration.
     * @return A valid connector.
     */
    @NotNull
    public static ClientHttpConnector clientConnector(@NotNull final ServiceClientProperties<?> configuration) {

        // Optional.of serves only as a pipeline here and throws NullPointerException on a null
        // configuration. HttpClient.create() is evaluated once, when the method reference is
        // formed.
        return Optional.of(configuration)

                // Configures TCP client
                .map(WebClientUtils::configureTcpClient)

                // Creates HTTP client
                .map(HttpClient.create()::tcpConfiguration)

                // Creates a reactive connector
                .map(ReactorClientHttpConnector::new)

                // Generates object !
                .get();

    }



    /**
     * Configures given {@link TcpClient} with given configuration.
     *
     * @param configuration Configuration.
     * @return Configured client.
     */
    @Contract(pure = true)
    @NotNull
    private static Function<TcpClient, TcpClient> configureTcpClient(@NotNull final ServiceClientProperties<?> configuration) {

        // Each step returns a newly configured TcpClient, or falls back to the previous one when
        // its setting is absent, so unset values keep the Netty defaults. A timeout must be
        // strictly greater than 1 to be used, so null, 0 and 1 are all ignored. Example: a
        // connection timeout of 500 sets CONNECT_TIMEOUT_MILLIS to 500, while a read timeout of 1
        // adds no handler. A read timeout adds a ReadTimeoutHandler to every connection, which
        // fails the read once the given number of milliseconds passes with no data.
        return tcpClient -> {

            // Make sure timeout values are greater than 1ms.
            final Predicate<Integer> isValidTimeout = timeout -> timeout > 1;

            // Configure the connection timeout.
            final TcpClient tcpClientWithCnxTimeout = Optional.ofNullable(configuration.getConnectionTimeout())
                    .filter(isValidTimeout)
                    .map(timeout -> tcpClient.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout))
                    .orElse(tcpClient);

            // Configure read timeout.
            final TcpClient tcpClientWithReadTimeout = Optional.ofNullable(configuration.getReadTimeout())
                    .filter(isValidTimeout)
                    .map(timeout -> tcpClientWithCnxTimeout.doOnConnected(connection -> connection.addHandlerLast(new ReadTimeoutHandler(timeout, TimeUnit.MILLISECONDS))))
                    .orElse(tcpClientWithCnxTimeout);

            // Configure the proxy.
            return Optional.of(configuration)
                    .map(ServiceClientProperties::getProxy)
                    .filter(proxy -> StringUtils.isNotBlank(proxy.getHost()))
                    .map(proxyConfig -> tcpClientWithReadTimeout.proxy(proxySpec -> {
                        // The proxy is applied only when its host is not blank, and its type is
                        // always HTTP.
                        final ProxyProvider.Builder builder = proxySpec
                                .type(ProxyProvider.Proxy.HTTP)
                                .host(proxyConfig.getHost());

                        // The port is set only when it is positive; otherwise the builder's
                        // default proxy port stays in effect.
                        Optional.of(configuration)
                                .map(ServiceClientProperties::getProxy)
                                .map(ServiceClientProperties.ProxyConfiguration::getPort)
                                .filter(p -> p > 0)
                                .ifPresent(builder::port);

                    }))
                    .orElse(tcpClientWithReadTimeout);
        };
    }

    /**
     * Walks the cause chain recursively and returns true at the first link that is one of
     * NETWORK_ERROR_TYPES. For example, an exception whose cause is a ConnectException yields
     * true. A null throwable yields false.
     */
    public static boolean isNetworkIssue(final Throwable throwable) {

        if (throwable == null) {
            return false;
        }

        if (NETWORK_ERROR_TYPES.stream().anyMatch(type -> type.isInstance(throwable))) {
            return true;
        }


        final Throwable cause = throwable.getCause();

        if (cause != null) {
            return isNetworkIssue(cause);
        }

        // This is reached only for the last link of the chain, the one with no cause. A 503
        // ServiceUnavailable is therefore treated as a network issue only when it is that
        // innermost throwable.
        return throwable instanceof WebClientResponseException.ServiceUnavailable;
    }

    /**
     * Checks only the throwable itself, not its causes. Anything that is not a
     * WebClientResponseException, including null, yields false.
     */
    public static boolean isServerError(final Throwable throwable) {

        if (throwable == null) {
            return false;
        }

        if (throwable instanceof WebClientResponseException) {
            return ((WebClientResponseException) throwable).getStatusCode().is5xxServerError();
        }

        return false;

    }

    /**
     * Mirrors isServerError for 4xx statuses; causes are not inspected either.
     */
    public static boolean isClientError(final Throwable throwable) {

        if (throwable == null) {
            return false;
        }

        if (throwable instanceof WebClientResponseException) {
            return ((WebClientResponseException) throwable).getStatusCode().is4xxClientError();
        }

        return false;

    }

    /**
     * Private constructor.
     */
    private WebClientUtils() {
    }
}
