/*
 * Links this server to a SAM account and keeps that link usable: creating an account, linking with
 * a login and password, reconnecting at startup with the stored secret key, resetting the secret
 * key, and handing out access tokens. The shared state lives in the static SamLinkContext, which
 * each flow updates step by step. Sign-in stores the secret key and tokens, account details set
 * RESTRICTED, and the account is stored and marked CONNECTED once its SBOM identity is known.
 * Sign-in failures set their own link status before the error moves on. Access tokens are reused
 * while more than 15 minutes remain; otherwise they are renewed with the renewal token or by
 * signing in again with the secret key.
 */
package com.brinorix.sca.scar.server.sam.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;
import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamAuthTokens;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.domain.SamLinkStatus;
import com.brinorix.sca.scar.server.sam.exception.CannotConnectToSamException;
import com.brinorix.sca.scar.server.sam.exception.InvalidSamAccountException;
import com.brinorix.sca.scar.server.sam.exception.SamAuthenticationFailedException;
import com.brinorix.sca.scar.server.sam.exception.UnexpectedSamException;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.sam.model.request.SamSignUpRequest;
import com.brinorix.sca.scar.server.sam.model.response.SamAccountDetailsResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamAuthTokensResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSbomIdentityResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSecretKeyResponse;
import com.brinorix.sca.scar.server.sam.requester.SamAccountRequester;
import com.brinorix.sca.scar.server.sam.requester.SamAuthenticationRequester;
import com.brinorix.sca.scar.server.sam.utils.MonoCacheUtils;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class SamAccountService {

    private final static Logger LOGGER = SCALoggerFactory.getLogger(SamAccountService.class);

    private final ScarServerProperties scarServerProperties;
    private final SamAuthenticationRequester authenticationRequester;
    private final SamAccountRequester accountsRequester;

    private final SamUsageStatsUpdater usageStatsFetcher;
    /**
     * Holder for the token-refresh Mono that refreshAccessToken passes to
     * MonoCacheUtils.getOrCreate.
     */
    private final AtomicReference<Mono<String>> ongoingTokenRefresh = new AtomicReference<>();


    public SamAccountService(ScarServerProperties scarServerProperties,
                             SamAuthenticationRequester authenticationRequester,
                             SamAccountRequester accountsRequester,
                             SamUsageStatsUpdater usageStatsFetcher) {
        this.scarServerProperties = scarServerProperties;
        this.authenticationRequester = authenticationRequester;
        this.accountsRequester = accountsRequester;
        this.usageStatsFetcher = usageStatsFetcher;

        // Seeds SamLinkContext with the configured secret key; a null properties object, missing
        // SAM user or null key simply skips this.
        Optional.ofNullable(scarServerProperties)
                .map(ScarServerProperties::getSamUser)
                .map(SamAccountCredentials::getSecretKey)
                .ifPresent(SamLinkContext::updateSecretKey);
    }

    public SamAccountCredentials linkNewAccount(SamSignUpRequest signUpRequest) {
        // Signing up yields an account id, which retrieveCredentials turns into the credentials to
        // keep; the call blocks until both finish.
        return signUp(signUpRequest).flatMap(this::retrieveCredentials).block();
    }

    public SamAccountCredentials linkExistingSamAccount(String login, String password) {
        return signInWithPassword(login, password).flatMap(this::retrieveCredentials).block();
    }

    @NotNull
    private Mono<SamAccountCredentials> retrieveCredentials(String accountId) {
        // Order matters: account details set RESTRICTED and store the secret key first, the SBOM
        // identity is then zipped in, and only a verified account sets CONNECTED. onErrorMap sits
        // before verifySamAccount, so request failures become UnexpectedSamException while a
        // disabled or expired account still surfaces as InvalidSamAccountException. The result is
        // read back from SamLinkContext, which the step just before it has filled.
        return accountsRequester.getAccountDetails(accountId)
                .doOnNext(details -> {
                    SamLinkContext.updateLinkStatus(SamLinkStatus.RESTRICTED);
                    SamLinkContext.updateSecretKey(details.getSecretKey());
                })
                .zipWith(accountsRequester.getAccountSBomIdentity(accountId), this::combineAccountDetails)
                .onErrorMap(Exception.class, UnexpectedSamException::new)
                .doOnNext(this::verifySamAccount)
                .doOnNext(samAccount -> {
                    SamLinkContext.updateLinkStatus(SamLinkStatus.CONNECTED);
                    SamLinkContext.updateSamAccount(samAccount);
                })
                .map(samAccount -> extractConfiguration());
    }

    private void verifySamAccount(SamAccount samAccount) {
        // The account must be enabled and have an SBOM configuration whose expiry is strictly
        // after now; a missing identity or expiry date counts as expired.
        Optional.of(samAccount).filter(SamAccount::isEnabled).orElseThrow(InvalidSamAccountException::disabled);
        Optional.of(samAccount)
                .map(SamAccount::getSbomConfiguration)
                .map(SBomConfiguration::getExpiryDate)
                .filter(date -> new Date().before(date))
                .orElseThrow(InvalidSamAccountException::expired);
    }

    public void establishSamConnection() {
        // An invalid configuration only sets INVALID_CONFIG and logs; the connection attempt below
        // still runs.
        if (!isSamLinkConfigValid()) {
            SamLinkContext.updateLinkStatus(SamLinkStatus.INVALID_CONFIG);
            LOGGER.error("[SAM Access] Invalid local SAM configuration !");
        }
        // Reconnects with the stored secret key. Unlike retrieveCredentials, this path does not
        // check that the account is enabled or unexpired. A missing SBOM identity still stores the
        // account but leaves the status at RESTRICTED. With no SAM user configured the chain is
        // empty, and only the INVALID_CONFIG status above is set.
        getSecretKey()
                .flatMap(this::signInWithSecret)
                .flatMap(accountsRequester::getAccountDetails)
                .doOnNext(details -> {
                    SamLinkContext.updateLinkStatus(SamLinkStatus.RESTRICTED);
                    SamLinkContext.updateSecretKey(details.getSecretKey());
                })
                .flatMap(details -> accountsRequester.getAccountSBomIdentity(details.getAccountId())
                        .onErrorResume(e -> {
                            // Only a 404 for the SBOM identity is tolerated; the account is then
                            // stored with a null SBOM configuration.
                            if (e instanceof WebClientResponseException.NotFound) {
                                LOGGER.error("[SAM Access] SBOM identity not found for account '{}'", details.getAccountId());
                                return Mono.empty();
                            }
                            return Mono.error(e);
                        })
                        .map(sbom -> combineAccountDetails(details, sbom))
                        .defaultIfEmpty(combineAccountDetails(details, null)))
                .doOnNext(combinedDetails -> {
                    SamLinkContext.updateSamAccount(combinedDetails);
                    if (combinedDetails.getSbomConfiguration() != null) {
                        SamLinkContext.updateLinkStatus(SamLinkStatus.CONNECTED);
                    }
                })
                .onErrorResume(e -> Mono.empty())
                .block();
    }

    @NotNull
    private Mono<String> getSecretKey() {
        return Mono.justOrEmpty(scarServerProperties.getSamUser()).map(SamAccountCredentials::getSecretKey);
    }

    private boolean isSamLinkConfigValid() {
        // Valid needs a non-blank id, email and secret key, and the key must parse as a JWT;
        // JWT.decode only parses and does not verify a signature.
        return Optional.of(scarServerProperties).map(ScarServerProperties::getSamUser)
                .filter(credentials -> StringUtils.isNotBlank(credentials.getId())
                        && StringUtils.isNotBlank(credentials.getEmail())
                        && StringUtils.isNotBlank(credentials.getSecretKey()))
                .filter(credentials -> {
                    try {
                        JWT.decode(credentials.getSecretKey());
                        return true;
                    } catch (JWTDecodeException e) {
                        return false;
                    }
                }).isPresent();
    }

    @NotNull
    private Mono<String> signUp(SamSignUpRequest signUpRequest) {
        // A new account's secret key is stored and used at once to sign in. This path does not go
        // through handleSignIn, so a failure here does not change the link status.
        return authenticationRequester.signUp(signUpRequest)
                .map(SamSecretKeyResponse::getSecretKey)
                .doOnNext(SamLinkContext::updateSecretKey)
                .flatMap(authenticationRequester::signInWithSecret)
                .doOnNext(tokens -> SamLinkContext.updateAuthTokens(mapTokens(tokens)))
                .map(SamAuthTokensResponse::getAccountId);
    }

    @NotNull
    private Mono<String> signInWithPassword(String login, String password) {
        return handleSignIn(authenticationRequester.signInWithPassword(login, password));
    }

    @NotNull
    private Mono<String> signInWithSecret(String secretKey) {
        return handleSignIn(authenticationRequester.signInWithSecret(secretKey));
    }

    @NotNull
    private Mono<String> handleSignIn(@NotNull Mono<SamAuthTokensResponse> resp) {
        // The doOnError hooks only record a status and log; the error itself still reaches the
        // caller. Each exception type maps to one status, and other errors pass with no status
        // change.
        return resp.doOnError(CannotConnectToSamException.class, this::cannotConnect)
                .doOnError(SamAuthenticationFailedException.class, this::authenticationFailed)
                .doOnError(UnexpectedSamException.class, this::unexpectedError)
                .doOnNext(tokens -> SamLinkContext.updateAuthTokens(mapTokens(tokens)))
                .map(SamAuthTokensResponse::getAccountId);
    }

    private void cannotConnect(Throwable throwable) {
        SamLinkContext.updateLinkStatus(SamLinkStatus.CANNOT_CONNECT);
        LOGGER.error("[SAM Access] Unable to connect to SAM !", throwable);
    }

    private void authenticationFailed(Throwable throwable) {
        SamLinkContext.updateLinkStatus(SamLinkStatus.INVALID_CREDENTIALS);
        LOGGER.error("[SAM Access] Authentication failed !", throwable);
    }

    private void unexpectedError(Throwable throwable) {
        SamLinkContext.updateLinkStatus(SamLinkStatus.UNEXPECTED_ERROR);
        LOGGER.error("[SAM Access] Unexpected error whilst signing-in !", throwable);
    }

    @NotNull
    private SamAccountCredentials extractConfiguration() {
        // Relies on the caller having stored the account and secret key in SamLinkContext first,
        // as retrieveCredentials does.
        SamLinkState linkState = SamLinkContext.get();
        return new SamAccountCredentials(
                linkState.getSamAccount().getId(),
                linkState.getSamAccount().getEmail(),
                linkState.getSecretKey()
        );
    }

    @Contract("_ -> new")
    @NotNull
    private static SamAuthTokens mapTokens(@NotNull SamAuthTokensResponse resp) {
        return new SamAuthTokens(resp.getAccessToken(), resp.getRenewalToken());
    }

    private SamAccount combineAccountDetails(@NotNull SamAccountDetailsResponse details, SamSbomIdentityResponse identity) {
        // A null identity, as in establishSamConnection after a 404, gives a null SBOM
        // configuration.
        SBomConfiguration sBomConfig = Optional.ofNullable(identity)
                .map(id -> SBomConfiguration.builder()
                        .profileName(id.getProfile())
                        .expiryDate(id.getExpiryDate())
                        .renewalDate(id.getRenewalDate())
                        .maxSBoms(id.getMaxBoms())
                        .maxUsers(id.getMaxUsers())
                        .exportEnabled(id.isExportEnabled())
                        .validityDuration(id.getValidityDuration())
                        .build()).orElse(null);

        return SamAccount.builder()
                .id(details.getAccountId())
                .firstName(details.getFirstName())
                .lastName(details.getLastName())
                .email(details.getEmail())
                .enabled("ENABLE".equals(details.getStatus()))
                .created(details.getCreated())
                .sbomConfiguration(sBomConfig)
                .build();
    }

    public SamLinkState getLinkState() {
        return SamLinkContext.get();
    }

    public SamAccountCredentials resetSamAccount(@NotNull String password) {
        // Signs in with the configured email and the given password, requests a new secret key,
        // then reloads the account so the new key lands in SamLinkContext. With no SAM user
        // configured the Mono is empty and block() returns null.
        return Mono.justOrEmpty(scarServerProperties.getSamUser())
                .map(SamAccountCredentials::getEmail)
                .flatMap(email -> signInWithPassword(email, password))
                .flatMap(accountsRequester::updateSecretKey)
                .map(SamSecretKeyResponse::getAccountId)
                .flatMap(this::retrieveCredentials).block();
    }

    private SamAuthTokens getAuthTokens() {
        return SamLinkContext.get().getAuthTokens();
    }

    public Mono<String> getValidAccessToken() {
        // The cached access token is returned when still valid; otherwise a refresh is started.
        return Optional.ofNullable(getAuthTokens())
                .map(SamAuthTokens::getAccessToken)
                .filter(SamAccountService::tokenIsValid)
                .map(Mono::just)
                .orElseGet(this::refreshAccessToken);
    }

    private static boolean tokenIsValid(String token) {
        if (StringUtils.isBlank(token)) return false;
        try {
            Date expiresAt = JWT.decode(token).getExpiresAt();
            // A token counts as valid only if it has an expiry more than 15 minutes ahead.
            // Example: at 10:00 a token expiring at 10:20 is reused and one expiring at 10:10 is
            // refreshed. A token without an exp claim, or one that fails to parse, is also
            // refreshed.
            return expiresAt != null && expiresAt.toInstant().isAfter(Instant.now().plus(15, ChronoUnit.MINUTES));
        } catch (JWTDecodeException ex) {
            return false;
        }
    }

    private Mono<String> refreshAccessToken() {
        // Uses the renewal token when it is itself valid by the same 15-minute rule; otherwise it
        // signs in again with the configured secret key. Either way the new tokens are stored in
        // SamLinkContext before the access token is emitted. The secret-key path bypasses
        // handleSignIn, so failures here are logged and rethrown but do not change the link
        // status.
        return MonoCacheUtils.getOrCreate(ongoingTokenRefresh,
                () -> Optional.ofNullable(getAuthTokens())
                        .map(SamAuthTokens::getRenewalToken)
                        .filter(SamAccountService::tokenIsValid)
                        .map(this::renewAccessToken)
                        .orElseGet(() -> getSecretKey().flatMap(authenticationRequester::signInWithSecret))
                        .doOnNext((Consumer<SamAuthTokensResponse>) response -> SamLinkContext.updateAuthTokens(mapTokens(response)))
                        .map(SamAuthTokensResponse::getAccessToken)
                        .doOnSubscribe(sub -> LOGGER.info("[SAM Access] Performing access token refresh..."))
                        .onErrorResume(error -> {
                            LOGGER.error("[SAM Access] Error during token refresh", error);
                            return Mono.error(error); // Rethrow the error after logging
                        })
        );
    }

    @NotNull
    private Mono<SamAuthTokensResponse> renewAccessToken(String renewalToken) {
        return authenticationRequester.renew(renewalToken);
    }

    public void updateUsageStats() {
        usageStatsFetcher.updateSamUsageStats();
    }
}
