/*
 * Strategy for adding authentication filters to a WebClient builder, with a shared helper that
 * sets a Bearer Authorization header from a token fetched asynchronously.
 */
package com.brinorix.sca.starter.spring.client.filter;

import java.util.function.Supplier;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public interface SCASecurityFilter {

    /**
     * The supplier is called once per request, and a token "abc" becomes "Bearer abc". If its Mono
     * completes empty, no request is sent and the exchange completes empty.
     */
    static ExchangeFilterFunction addAccessToken(Supplier<Mono<String>> fetchAccessToken) {
        return ((request, next) -> fetchAccessToken.get()
                .map(token -> String.format("%s %s", "Bearer", token))
                .map(header -> ClientRequest.from(request).header("Authorization", header))
                .map(ClientRequest.Builder::build)
                .flatMap(next::exchange));
    }

    WebClient.Builder addSecurityFilter(WebClient.Builder builder);
}
