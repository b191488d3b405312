/*
 * Sends a password reset request to the public SAM endpoint and waits for the reply. Unlike the
 * other requesters, it blocks the calling thread and returns nothing, signalling failure only by
 * throwing. The path comes from the configuration supplied at construction.
 */
package com.brinorix.sca.scar.server.sam.requester;

import com.brinorix.sca.scar.server.sam.configuration.SamClientsProperties;
import com.brinorix.sca.scar.server.sam.model.request.SamPasswordResetRequest;
import com.brinorix.sca.util.log.SCALoggerFactory;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class SamPublicRequester {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamPublicRequester.class);
    // ---------------------------------------------------------------------------------------------
    // Dependencies
    // ---------------------------------------------------------------------------------------------

    private final WebClient client;
    private final SamClientsProperties.SamPublicClientConfiguration configuration;

    // ---------------------------------------------------------------------------------------------
    // Password reset
    // ---------------------------------------------------------------------------------------------

    public void requestPasswordReset(String email) {
        // block() makes this call synchronous, and Reactor makes it throw IllegalStateException if
        // called from a non-blocking thread such as a reactive event loop. Only 202 Accepted
        // counts as success. Any other status, 200 OK included, is turned into a
        // WebClientResponseException, which block() rethrows to the caller. The reply body is
        // discarded, so only the status matters.
        getClient()
                .post()
                .uri(uriBuilder -> uriBuilder
                        .path(getConfiguration().getPaths().getResetPassword())
                        .build())
                .bodyValue(new SamPasswordResetRequest(email))
                .retrieve()
                .onStatus(status -> !HttpStatus.ACCEPTED.equals(status),
                        response -> response
                                .createException()
                                .flatMap(ex -> {
                                    // Logs the email and the received status before the built
                                    // exception is emitted, so the failure appears in the log even
                                    // if the caller catches the exception.
                                    LOGGER.warn(String.format("Password reset request for '%s' has" +
                                            " failed with error code %s", email, response.statusCode()));
                                    return Mono.error(ex);
                                }))
                .toBodilessEntity()
                .block();
    }


    // ---------------------------------------------------------------------------------------------
    // Accessors + Constructor
    // ---------------------------------------------------------------------------------------------

    public WebClient getClient() {
        return client;
    }

    public SamClientsProperties.SamPublicClientConfiguration getConfiguration() {
        return configuration;
    }

    public SamPublicRequester(WebClient client,
                              SamClientsProperties.SamPublicClientConfiguration configuration) {
        this.client = client;
        this.configuration = configuration;
    }
}
