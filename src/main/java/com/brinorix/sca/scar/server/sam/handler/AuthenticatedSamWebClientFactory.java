/*
 * Produces WebClients that attach a bearer access token to every outgoing request. It starts from
 * the client that SamWebClientFactory builds for the given configuration, copies it through
 * mutate(), and adds one exchange filter. That filter asks SamAccountService for a valid token on
 * each request and rewrites the request's headers with it.
 */
package com.brinorix.sca.scar.server.sam.handler;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;
import com.brinorix.sca.scar.server.sam.service.SamAccountService;
import com.brinorix.sca.scar.server.util.Guards;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

public class AuthenticatedSamWebClientFactory {

    private final SamWebClientFactory samWebClientFactory;
    private final SamAccountService samAccountService;

    public AuthenticatedSamWebClientFactory(@NotNull SamWebClientFactory samWebClientFactory,
                                            @NotNull SamAccountService samAccountService) {
        this.samWebClientFactory = Guards.notNull(samWebClientFactory);
        this.samAccountService = Guards.notNull(samAccountService);
    }

    public WebClient build(ServiceClientProperties<?> configuration) {
        return samWebClientFactory.build(configuration).mutate()
                .filter(authorizationFilter())
                .build();
    }

    @Contract(pure = true)
    private @NotNull ExchangeFilterFunction authorizationFilter() {
        // The token is fetched when each request is sent, not when the client is built.
        // ClientRequest.from copies the immutable request into a builder so the Authorization
        // header can be set on a new request.
        return ExchangeFilterFunction.ofRequestProcessor(request -> samAccountService.getValidAccessToken()
                .map(token -> ClientRequest.from(request)
                        .headers(h -> h.setBearerAuth(token))
                        .build()));
    }
}
