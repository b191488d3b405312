/*
 * Security filter that sets a bearer token from the authentication handler on every request. When
 * a response is 412 Precondition Failed, it asks the handler to sign in again before passing that
 * same response on. The request is not retried, so the caller still receives the 412.
 */
package com.brinorix.sca.starter.spring.client.filter;

import com.brinorix.sca.starter.security.handler.SAMAuthenticationHandler;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class SCAAuthenticationFilter implements SCASecurityFilter {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SCAAuthenticationFilter.class);

    private final SAMAuthenticationHandler authenticationHandler;

    public SCAAuthenticationFilter(SAMAuthenticationHandler authenticationHandler) {
        this.authenticationHandler = authenticationHandler;
    }

    /**
     * The token filter is added first, so tryRenewToken sees the request with its Authorization
     * header already set.
     */
    @Override
    public WebClient.Builder addSecurityFilter(WebClient.Builder builder) {
        return builder
                .filter(SCASecurityFilter.addAccessToken(authenticationHandler::fetchAccessToken))
                .filter(this::tryRenewToken);
    }



    private Mono<ClientResponse> tryRenewToken(ClientRequest clientRequest, ExchangeFunction next) {
        // The blocking sign-in and sleep run on the boundedElastic scheduler, keeping them off the
        // calling thread. thenReturn then emits the original response once they finish.
        return next.exchange(ClientRequest.from(clientRequest).build())
                .flatMap(response -> HttpStatus.PRECONDITION_FAILED.equals(response.statusCode())
                        ? Mono.fromRunnable(() -> checkPotentialTokenExpiration(response))
                                .subscribeOn(Schedulers.boundedElastic())
                                .thenReturn(response)
                        : Mono.just(response));
    }


    // On 412 the token is considered expired: sign in again and give it a short delay
    private void checkPotentialTokenExpiration(ClientResponse clientResponse) {
        if (HttpStatus.PRECONDITION_FAILED.equals(clientResponse.statusCode())) {
            LOGGER.info("token expired. try to sign In");
            // The 500 ms pause runs after tryConnect returns. Any failure during the wait is only
            // logged, and the response is still passed on.
            authenticationHandler.tryConnect();
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (Throwable t) {
                LOGGER.error("fail waiting sign in");
            }
        }
    }
}
