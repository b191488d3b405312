/*
 * Talks to the SAM authentication service over a WebClient to create accounts, sign in and renew
 * access tokens. Sign-up and both sign-in variants translate WebClient failures into SAM-specific
 * exceptions, while renewal lets raw errors pass through. Both sign-in variants wrap their input
 * in a SamConnectionRequest subtype and share one private path, where the request type picks the
 * log wording. Every method returns a lazy Mono, so requests go out only on subscription. Paths
 * come from the configuration passed at construction.
 */
package com.brinorix.sca.scar.server.sam.requester;

import com.brinorix.sca.scar.server.sam.configuration.SamClientsProperties;
import com.brinorix.sca.scar.server.sam.exception.CannotConnectToSamException;
import com.brinorix.sca.scar.server.sam.exception.CannotCreateSamAccountException;
import com.brinorix.sca.scar.server.sam.exception.DuplicateSamAccountException;
import com.brinorix.sca.scar.server.sam.exception.SamAuthenticationFailedException;
import com.brinorix.sca.scar.server.sam.exception.UnexpectedSamException;
import com.brinorix.sca.scar.server.sam.model.request.SamConnectionRequest;
import com.brinorix.sca.scar.server.sam.model.request.SamLoginPasswordRequest;
import com.brinorix.sca.scar.server.sam.model.request.SamSecretKeyRequest;
import com.brinorix.sca.scar.server.sam.model.request.SamSignUpRequest;
import com.brinorix.sca.scar.server.sam.model.response.SamAuthTokensResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSecretKeyResponse;
import com.brinorix.sca.scar.server.sam.utils.WebClientUtils;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Base64;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class SamAuthenticationRequester {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamAuthenticationRequester.class);
    // ---------------------------------------------------------------------------------------------
    // Dependencies
    // ---------------------------------------------------------------------------------------------

    private final WebClient client;
    private final SamClientsProperties.SamAuthenticationClientConfiguration configuration;

    // ---------------------------------------------------------------------------------------------
    // Sign Up / Sign-in / Renew
    // ---------------------------------------------------------------------------------------------

    public Mono<SamSecretKeyResponse> signUp(SamSignUpRequest signUpRequest) {
        // Runs when signUp is called, before any request is built. The error mappings below act
        // only once the Mono is subscribed.
        Guards.notNull(signUpRequest);

        // POSTs to the sign-up path with a header whose value is the Base64 encoding of the
        // literal sca-reporter, taken as bytes in the platform default charset. Mapping order
        // matters: a 409 Conflict first becomes DuplicateSamAccountException. If the broader
        // WebClientResponseException mapping came first, it would catch conflicts too. Other error
        // replies become CannotCreateSamAccountException. Errors that are not a
        // WebClientResponseException, such as connection failures, pass through unchanged.
        return getClient()
                .post()
                .uri(getConfiguration().getPaths().getSignUp())
                .header("sca-application", new String(Base64.getEncoder().encode("sca-reporter".getBytes())))
                .bodyValue(signUpRequest)
                .retrieve()
                .bodyToMono(SamSecretKeyResponse.class)
                .onErrorMap(WebClientResponseException.Conflict.class,
                        t -> new DuplicateSamAccountException(signUpRequest.getEmail(), t))
                .onErrorMap(WebClientResponseException.class,
                        t -> new CannotCreateSamAccountException(signUpRequest.getEmail(), t));
    }

    /**
     * Wraps the pair in a loginPassword body. Neither argument is checked in this method.
     */
    public Mono<SamAuthTokensResponse> signInWithPassword(@NotNull String login,
                                                          @NotNull String password) {
        return signIn(new SamLoginPasswordRequest(login, password));
    }

    public Mono<SamAuthTokensResponse> signInWithSecret(@NotNull String secret) {
        return signIn(new SamSecretKeyRequest(secret));
    }

    /**
     * Shared by both sign-in variants: POSTs the request to the sign-in path, decodes the tokens,
     * and routes every error through mapSignInError. For example, a secret key request has type
     * secretToken and logs "Signing in with secret key...", while a loginPassword request logs
     * "credentials".
     */
    private @NotNull Mono<SamAuthTokensResponse> signIn(@NotNull SamConnectionRequest req) {
        return getClient()
                .post()
                .uri(getConfiguration().getPaths().getSignIn())
                .bodyValue(Guards.notNull(req))
                .retrieve()
                .bodyToMono(SamAuthTokensResponse.class)
                .doOnSubscribe(sub -> LOGGER.info("[SAM Access] Signing in with {}...",
                        "secretToken".equals(req.getType()) ? "secret key" : "credentials"))
                .doOnSuccess(response -> LOGGER.info("[SAM Access] Successfully authenticated!"))
                .onErrorMap(this::mapSignInError);
    }

    /**
     * The tests run in order. A failure judged a network issue becomes CannotConnectToSamException
     * even if it would also count as a client error. A client error becomes
     * SamAuthenticationFailedException, and anything else becomes UnexpectedSamException.
     */
    private @NotNull @Contract("_ -> new") Throwable mapSignInError(Throwable throwable) {
        if (WebClientUtils.isNetworkIssue(throwable)) {
            return new CannotConnectToSamException(throwable);
        } else if (WebClientUtils.isClientError(throwable)) {
            return new SamAuthenticationFailedException(throwable);
        } else {
            return new UnexpectedSamException(throwable);
        }
    }

    /**
     * GETs the renew path with the current token as a query parameter. Unlike signIn, it maps no
     * errors, so callers see the WebClient exceptions as they are.
     */
    public Mono<SamAuthTokensResponse> renew(@NotNull String token) {
        return getClient()
                .get()
                .uri(uriBuilder ->
                        uriBuilder.path(getConfiguration().getPaths().getRenew())
                                .queryParam("token", token)
                                .build())
                .retrieve()
                .bodyToMono(SamAuthTokensResponse.class)
                .doOnSubscribe(sub -> LOGGER.info("[SAM Access] Renewing access token..."))
                .doOnSuccess(response -> LOGGER.info("[SAM Access] Access token successfully renewed!"));
    }

    // ---------------------------------------------------------------------------------------------
    // Accessors + Constructor
    // ---------------------------------------------------------------------------------------------

    public WebClient getClient() {
        return client;
    }

    public SamClientsProperties.SamAuthenticationClientConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Stores both collaborators as given. Every call uses this client and configuration.
     */
    public SamAuthenticationRequester(WebClient client,
                                      SamClientsProperties.SamAuthenticationClientConfiguration configuration) {
        this.client = client;
        this.configuration = configuration;
    }

}
