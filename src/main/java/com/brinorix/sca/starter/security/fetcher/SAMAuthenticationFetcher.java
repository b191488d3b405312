package com.brinorix.sca.starter.security.fetcher;

import com.brinorix.sca.starter.configuration.service.SCAAuthenticationServiceConfiguration;
import com.brinorix.sca.starter.security.domain.SAMAuthentication;
import com.brinorix.sca.starter.spring.client.SCAWebClient;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.net.URI;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;
import static org.springframework.http.MediaType.APPLICATION_JSON;

/**
 * Calls the authentication service through a client built from the service configuration. signIn
 * posts a credential to the configured sign-in path. renew sends a token as a query parameter to
 * the renew path. Both requests pass through extractToken, which reads the body as a
 * SAMAuthentication only for status 200. Any other status is logged and turns the Mono into a 401
 * error.
 */
public class SAMAuthenticationFetcher {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(SAMAuthenticationFetcher.class);
    private final SCAAuthenticationServiceConfiguration authenticationConfiguration;
    private final SCAWebClient scaWebClient;

    public SAMAuthenticationFetcher(SCAAuthenticationServiceConfiguration authenticationConfiguration,
                                    SCAWebClient.Builder webClientBuilder) {
        this.authenticationConfiguration = authenticationConfiguration;
        this.scaWebClient = webClientBuilder.build(authenticationConfiguration);
    }

    public <CREDENTIAL> Mono<SAMAuthentication> signIn(CREDENTIAL credential) {
        // A null credential throws IllegalArgumentException at once, before any Mono exists, so
        // the caller gets a thrown exception rather than an error signal.
        Optional
                .ofNullable(credential)
                .orElseThrow(IllegalArgumentException::new);
        // The body is declared with the credential's runtime class, so its serialized fields are
        // those of the concrete type passed in.
        return this.extractToken(
                this.scaWebClient
                        .post()
                        .uri(this.authenticationConfiguration.getPaths().getSignIn())
                        .accept(APPLICATION_JSON)
                        .contentType(APPLICATION_JSON)
                        .body(Mono.just(credential), credential.getClass())
        );
    }

    public Mono<SAMAuthentication> renew(String token) {
        return this.extractToken(this.scaWebClient
                .get()
                .uri(this.renewURI(token))
                .accept(APPLICATION_JSON));
    }

    /**
     * Builds the renew URI: the configured renew path plus a query parameter named token carrying
     * the given value.
     */
    private Function<UriBuilder, URI> renewURI(String token) {
        return uriBuilder -> uriBuilder
                .path(authenticationConfiguration.getPaths().getRenew())
                .queryParam("token", token)
                .build();
    }

    private Mono<SAMAuthentication> extractToken(WebClient.RequestHeadersSpec<?> request) {
        return request
                .retrieve()
                .onStatus(Predicates.negate(OK::equals), this::unauthorized)
                .bodyToMono(SAMAuthentication.class);
    }

    /**
     * The real status code is only logged; the error the Mono emits always carries 401.
     */
    private Mono<? extends Throwable> unauthorized(ClientResponse clientResponse) {
        LOGGER.warn(String.format("fetch token fail: %d status code", clientResponse.statusCode().value()));
        return Mono.just(unauthorized());
    }

    /**
     * Builds the 401 error with no headers, body or charset.
     */
    private WebClientResponseException unauthorized() {
        return WebClientResponseException
                .create(UNAUTHORIZED.value(),
                        "authentication failed",
                        null,
                        null,
                        null);
    }
}
