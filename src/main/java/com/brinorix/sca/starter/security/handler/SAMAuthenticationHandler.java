/*
 * Caches a single SAMAuthentication and hands out access tokens from it. fetchAccessToken returns
 * the cached access token while it is unexpired. Otherwise it renews with the cached renew token
 * while that is unexpired, and failing both it signs in again with the configured secret.
 * forceRenewal makes the same renew-or-sign-in choice but blocks and retries with backoff. Every
 * successful fetch goes through register, which replaces the cached authentication.
 */
package com.brinorix.sca.starter.security.handler;

import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.security.validator.JWTOnlyExpirationValidator;
import com.brinorix.sca.starter.configuration.security.SCASecretKeyConfiguration;
import com.brinorix.sca.starter.configuration.service.client.SCAServiceClientConfiguration.SCASecurityConfiguration;
import com.brinorix.sca.starter.security.domain.SAMAuthentication;
import com.brinorix.sca.starter.security.domain.SAMSecretKey;
import com.brinorix.sca.starter.security.fetcher.SAMAuthenticationFetcher;
import com.brinorix.sca.starter.spring.client.WebClients;
import com.brinorix.sca.starter.spring.client.exception.SCAConnectionException;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.exception.IllegalConfigurationException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import static java.time.Duration.ofSeconds;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

public class SAMAuthenticationHandler {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(SAMAuthenticationHandler.class);
    /**
     * Used by forceRenewal: Retry.backoff allows up to 3 retries with a 3-second minimum delay
     * that doubles each time. A jitter of 0.5 randomizes each delay by up to ±50%, so the waits
     * are roughly 1.5–4.5 s, 3–9 s and 6–18 s.
     */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_DURATION = 3;
    private static final double RETRY_JITTER = 0.5;
    private final SAMAuthenticationFetcher authenticationFetcher;
    private final String secret;
    private final JWTOnlyExpirationValidator validator = new JWTOnlyExpirationValidator();
    /**
     * Static, so one lock is shared by every instance. It guards only the write in register; the
     * reads in fetchAccessToken and forceRenewal do not take it.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Null until the first successful sign-in or renewal.
     */
    private SAMAuthentication authentication;

    public SAMAuthenticationHandler(SCASecurityConfiguration securityConfiguration,
                                    SAMAuthenticationFetcher authenticationFetcher) {
        // A missing credential section or secret key fails construction with
        // IllegalConfigurationException; a null configuration makes Optional.of throw
        // NullPointerException.
        this.secret = Optional
                .of(securityConfiguration)
                .map(SCASecurityConfiguration::getCredential)
                .map(SCASecretKeyConfiguration::getSecretKey)
                .orElseThrow(IllegalConfigurationException::new);
        this.authenticationFetcher = authenticationFetcher;
    }

    public Mono<String> fetchAccessToken() {
        Optional<SAMAuthentication> authentication = Optional.ofNullable(this.authentication);
        // A cached authentication whose access token is null falls straight through to a fresh
        // sign-in, even if its renew token is still valid.
        if (authentication.map(SAMAuthentication::getAccessToken).isPresent()) {
            if (!this.isExpired(this.authentication.getAccessToken())) {
                LOGGER.debug("Using registered access token");
                return Mono.just(this.authentication.getAccessToken());
            } else if (authentication.map(SAMAuthentication::getRenewToken).filter(Predicates.negate(this::isExpired)).isPresent()) {
                LOGGER.debug("Using registered renew token");
                return this.tryRenew(this.authentication.getRenewToken());
            } else {
                LOGGER.debug("Registered access and renew tokens have expired");
            }
        }
        LOGGER.debug("Fetching new access tokens");
        return this.tryConnect();
    }

    public void forceRenewal() {
        Optional<SAMAuthentication> authentication = Optional.ofNullable(this.authentication);
        if (authentication.map(SAMAuthentication::getRenewToken).filter(Predicates.negate(this::isExpired)).isPresent()) {
            LOGGER.info("Scheduled token refresh - Renewing access token");
            // The result is discarded; the useful effect is register updating the cache. block()
            // makes the caller's thread wait through all retries and throws once they are used up.
            this.tryRenew(this.authentication.getRenewToken())
                    .retryWhen(Retry.backoff(MAX_RETRIES, ofSeconds(RETRY_DURATION))
                            .jitter(RETRY_JITTER))
                    .block();
        } else {
            LOGGER.info("Scheduled token refresh - Fetching new access token");
            this.tryConnect()
                    .retryWhen(Retry.backoff(MAX_RETRIES, ofSeconds(RETRY_DURATION))
                            .jitter(RETRY_JITTER))
                    .block();
        }
    }

    /**
     * Only SCATokenExpiredException counts as expired; any other exception from the validator
     * propagates to the caller.
     */
    private boolean isExpired(String token) {
        try {
            this.validator.valid(token);
            return false;
        } catch (SCATokenExpiredException throwable) {
            LOGGER.debug("Token has expired");
            return true;
        }
    }

    /**
     * Errors that WebClients.connectionError accepts are rewrapped as SCAConnectionException;
     * other errors, such as the fetcher's 401, pass through unchanged.
     */
    public Mono<String> tryConnect() {
        return this.authenticationFetcher
                .signIn(new SAMSecretKey(this.secret))
                .onErrorMap(WebClients::connectionError, SCAConnectionException::new)
                .map(this::register)
                .map(SAMAuthentication::getAccessToken);
    }

    private Mono<String> tryRenew(String token) {
        return this.authenticationFetcher
                .renew(token)
                .onErrorMap(WebClients::connectionError, SCAConnectionException::new)
                .map(this::register)
                .map(SAMAuthentication::getAccessToken);
    }

    /**
     * A null authentication is rejected with the same 401 WebClientResponseException the fetcher
     * produces; otherwise it replaces the cached value under the lock and is returned.
     */
    private SAMAuthentication register(SAMAuthentication authentication) {
        return Optional
                .ofNullable(authentication)
                .map(auth -> {
                    lock.lock();
                    try {
                        this.authentication = auth;
                        return this.authentication;
                    } finally {
                        lock.unlock();
                    }
                })
                .orElseThrow(() -> WebClientResponseException
                        .create(UNAUTHORIZED.value(),
                                "authentication failed",
                                null,
                                null,
                                null));
    }
}
