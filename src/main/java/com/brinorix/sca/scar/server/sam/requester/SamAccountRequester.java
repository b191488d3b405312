/*
 * Builds calls to the SAM accounts service on one WebClient: refreshing an account's secret key,
 * reading account details and its SBOM identity, and sending usage statistics. Each public method
 * returns a lazy Mono, so nothing is sent until the caller subscribes, and the doOnSubscribe log
 * fires at that moment. Paths come from the configuration given at construction. Private helpers
 * turn a configured path template plus an account id into a URI function. Default retrieve()
 * handling applies, so a 4xx or 5xx reply surfaces on the Mono as a WebClientResponseException.
 */
package com.brinorix.sca.scar.server.sam.requester;

import com.brinorix.sca.scar.server.sam.configuration.SamClientsProperties;
import com.brinorix.sca.scar.server.sam.domain.SamUsageStats;
import com.brinorix.sca.scar.server.sam.model.request.SamRefreshSecretKeyRequest;
import com.brinorix.sca.scar.server.sam.model.response.SamAccountDetailsResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSbomIdentityResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSecretKeyResponse;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.net.URI;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

public class SamAccountRequester {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamAccountRequester.class);
    // ---------------------------------------------------------------------------------------------
    // Dependencies
    // ---------------------------------------------------------------------------------------------

    private final WebClient client;
    /**
     * Supplies the account, SBOM identity and usage stats path templates that the URI helpers read
     * each time they build a URI.
     */
    private final SamClientsProperties.SamAccountsClientConfiguration configuration;

    // ---------------------------------------------------------------------------------------------
    // Update Secret Key
    // ---------------------------------------------------------------------------------------------

    public Mono<SamSecretKeyResponse> updateSecretKey(@NotNull String accountId) {
        // PATCHes the account resource with a body whose only field is type secretKey, then
        // decodes the reply as SamSecretKeyResponse. Nothing is logged for this call.
        return getClient()
                .patch()
                .uri(getAccountWithIdUri(Guards.notBlank(accountId)))
                .bodyValue(new SamRefreshSecretKeyRequest())
                .retrieve()
                .bodyToMono(SamSecretKeyResponse.class);
    }

    // ---------------------------------------------------------------------------------------------
    // Get Account
    // ---------------------------------------------------------------------------------------------

    public Mono<SamAccountDetailsResponse> getAccountDetails(@NotNull String accountId) {
        // Unlike the other calls here, this method body does not pass the id through
        // Guards.notBlank. That call happens only inside the URI function.
        return getClient()
                .get()
                .uri(getAccountWithIdUri(accountId))
                .retrieve()
                .bodyToMono(SamAccountDetailsResponse.class)
                .doOnSubscribe(sub -> LOGGER.info("[SAM Access] Fetching account details for '{}'...",
                        accountId))
                .doOnSuccess(response -> LOGGER.info("[SAM Access] Account details successfully retrieved!"));
    }

    /**
     * Returns a function rather than a URI. build(accountId) fills the template's first variable
     * with the id, so a template /accounts/{id} with the id a1 yields /accounts/a1.
     */
    @Contract(pure = true)
    private @NotNull Function<UriBuilder, URI> getAccountWithIdUri(@NotNull String accountId) {
        return uriBuilder -> uriBuilder.path(getConfiguration().getPaths().getAccountWithId())
                .build(Guards.notBlank(accountId));
    }

    // ---------------------------------------------------------------------------------------------
    // Get Account SBOM Identity
    // ---------------------------------------------------------------------------------------------

    public Mono<SamSbomIdentityResponse> getAccountSBomIdentity(@NotNull String accountId) {
        return getClient()
                .get()
                .uri(getSBomIdentityForAccountUri(accountId))
                .retrieve()
                .bodyToMono(SamSbomIdentityResponse.class)
                .doOnSubscribe(sub -> LOGGER.info("[SAM Access] Fetching account SBOM identity for '{}'...",
                        accountId))
                .doOnSuccess(response -> LOGGER.info("[SAM Access] Account SBOM identity successfully retrieved!"));
    }

    /**
     * Same pattern as the account URI, but it expands the SBOM identity path template.
     */
    @Contract(pure = true)
    private @NotNull Function<UriBuilder, URI> getSBomIdentityForAccountUri(@NotNull String accountId) {
        return uriBuilder -> uriBuilder.path(getConfiguration().getPaths().getSbomIdentityForAccount())
                .build(Guards.notBlank(accountId));
    }

    // ---------------------------------------------------------------------------------------------
    // Update Usage Stats
    // ---------------------------------------------------------------------------------------------

    public Mono<Void> updateUsageStats(@NotNull String accountId,
                                       @NotNull SamUsageStats request) {
        // PUTs the stats as the JSON body. bodyToMono(Void.class) completes empty on success, so
        // doOnSuccess receives null and callers can only observe completion or an error.
        return getClient()
                .put()
                .uri(getUpdateUsageStatsUri(Guards.notBlank(accountId)))
                .bodyValue(Guards.notNull(request))
                .retrieve()
                .bodyToMono(Void.class)
                .doOnSubscribe(sub ->
                        LOGGER.info("[SAM Access] Updating SCA/SBOM usage statistics for '{}'...", accountId))
                .doOnSuccess(resp ->
                        LOGGER.info("[SAM Access] Usage statistics successfully updated!"));
    }

    /**
     * Expands the usage stats path template with the account id value returned by Guards.notBlank.
     */
    @Contract(pure = true)
    private @NotNull Function<UriBuilder, URI> getUpdateUsageStatsUri(@NotNull String accountId) {
        return uriBuilder -> uriBuilder.path(getConfiguration().getPaths().getUsageStatsForAccount())
                .build(Guards.notBlank(accountId));
    }

    // ---------------------------------------------------------------------------------------------
    // Accessors + Constructor
    // ---------------------------------------------------------------------------------------------

    public WebClient getClient() {
        return client;
    }

    public SamClientsProperties.SamAccountsClientConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Stores both collaborators as given, without null checks. Every request uses this client and
     * configuration.
     */
    public SamAccountRequester(WebClient client,
                               SamClientsProperties.SamAccountsClientConfiguration configuration) {
        this.client = client;
        this.configuration = configuration;
    }
}
