/*
 * Fetches SCA data from a remote HTTP API: fingerprints looked up by file SHA-256 hashes, projects
 * by name, paged project versions and dependencies, and vulnerabilities by name. Every public
 * method runs the same blocking pipeline. It sends a GET built from a configured path, and an
 * onStatus check turns any status except 200 and 429 into a 400 HttpClientErrorException. A retry
 * then waits only on TooManyRequestsWithRetryException, and the response body is unwrapped and
 * returned on the calling thread. Paging methods take a continuation string from an earlier
 * response and append it to the configured context path.
 */
package com.brinorix.sca.scar.server.sam.requester;

import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.sam.configuration.SamClientsProperties;
import com.brinorix.sca.scar.server.sam.domain.data.ScaDependencyResult;
import com.brinorix.sca.scar.server.sam.domain.data.ScaFingerprint;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProject;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProjectVersionList;
import com.brinorix.sca.scar.server.sam.domain.data.ScaVulnerability;
import com.brinorix.sca.scar.server.sam.exception.TooManyRequestsWithRetryException;
import com.brinorix.sca.scar.server.sam.handler.SamRateLimitingExchangeFilter;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

public class ScaDataApiRequester implements DataApiRequester {

    private final static Logger LOGGER = SCALoggerFactory.getLogger(ScaDataApiRequester.class);

    /**
     * Type token for the generic List<ScaFingerprint> body; the anonymous subclass keeps the
     * element type that a plain List.class would lose to erasure, so the JSON array is decoded
     * into ScaFingerprint objects.
     */
    private final static ParameterizedTypeReference<List<ScaFingerprint>> LIST_OF_FINGERPRINTS = new ParameterizedTypeReference<List<ScaFingerprint>>() {
    };

    private final WebClient client;

    private final SamClientsProperties.ScaDataApiClientConfiguration configuration;

    public ScaDataApiRequester(WebClient client, SamClientsProperties.ScaDataApiClientConfiguration configuration) {
        this.configuration = configuration;
        // mutate() starts a builder from the injected client, so the rate-limiting filter is added
        // to this requester's copy only and runs on every request it sends.
        this.client = client.mutate()
                .filter(new SamRateLimitingExchangeFilter())
                .build();
    }

    @Override
    public List<ScaFingerprint> getFingerprints(@NotNull List<FileElement> files) {
        // The hashes of all files go into one request, and a missing body yields an empty list
        // rather than null. Example: hashes a1 and b2 give keys=a1,b2, and an empty file list
        // gives an empty keys value.
        return getClient().get()
                .uri(getFingerprintsUri(files))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(LIST_OF_FINGERPRINTS)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .defaultIfEmpty(Collections.emptyList())
                .block();
    }

    @Contract(pure = true)
    @NotNull
    private Function<UriBuilder, URI> getFingerprintsUri(List<FileElement> files) {
        // Returned as a function so WebClient applies it to its own UriBuilder; the hashes are
        // joined with commas in list order.
        return uriBuilder -> uriBuilder.path(configuration.getPaths().getFingerprint())
                .queryParam("keys", files.stream().map(FileElement::getSha256).collect(Collectors.joining(",")))
                .build();
    }

    @Override
    public ScaProject getComponent(Component component) {
        Guards.notNull(component);
        // Unlike getFingerprints there is no default here, so a response with no body makes
        // block() return null.
        return getClient().get()
                .uri(getComponentUri(component))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(ScaProject.class)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .block();
    }

    @Contract(pure = true)
    @NotNull
    private Function<UriBuilder, URI> getComponentUri(Component component) {
        // The SCA id is preferred, and the plain name is used only when the id is null or blank;
        // for example an id of "  " with name "lib" queries name=lib.
        return uriBuilder -> uriBuilder.path(getConfiguration().getPaths().getProjects())
                .queryParam("name", StringUtils.defaultIfBlank(component.getScaId(), component.getName()))
                .build();
    }

    @Override
    public ScaProjectVersionList getComponentVersions(String next) {
        // The continuation from a previous page is appended verbatim to the context path; the
        // value Guards.notBlank returns is what gets appended.
        return getClient().get()
                .uri(getConfiguration().getPaths().getContext() + Guards.notBlank(next))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(ScaProjectVersionList.class)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .block();
    }

    @Override
    public ScaDependencyResult getDependencies(String scaId, String version) {
        return getClient().get()
                .uri(getDependenciesUri(scaId, version))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(ScaDependencyResult.class)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .block();
    }

    @Contract(pure = true)
    @NotNull
    private Function<UriBuilder, URI> getDependenciesUri(String scaId, String version) {
        // Project and version go out as separate query parameters, unchecked here.
        return uriBuilder -> uriBuilder.path(getConfiguration().getPaths().getDependencies())
                .queryParam("project", scaId)
                .queryParam("version", version)
                .build();
    }

    @Override
    public ScaDependencyResult getDependenciesNext(String next) {
        // Same paging scheme as getComponentVersions, with each page decoded as
        // ScaDependencyResult.
        return getClient().get()
                .uri(getConfiguration().getPaths().getContext() + Guards.notBlank(next))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(ScaDependencyResult.class)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .block();
    }

    @Override
    public ScaVulnerability getVulnerability(String name) {
        return getClient().get()
                .uri(getVulnerabilityUri(name))
                .retrieve()
                .onStatus(this::isBadRequest, this::errorBadRequest)
                .toEntity(ScaVulnerability.class)
                .retryWhen(retrySpec())
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .block();
    }

    @Contract(pure = true)
    @NotNull
    private Function<UriBuilder, URI> getVulnerabilityUri(String name) {
        return uriBuilder -> uriBuilder.path(configuration.getPaths().getVulnerability())
                .queryParam("name", name).build();
    }

    /**
     * Anything other than 200 and 429 counts as a bad request, including other 2xx codes and 5xx.
     * For example, 404 and 503 both reach errorBadRequest, while 429 is left out so it never
     * becomes the 400 error.
     */
    private boolean isBadRequest(@NotNull HttpStatus status) {
        return !status.equals(HttpStatus.OK) && !HttpStatus.TOO_MANY_REQUESTS.equals(status);
    }

    @NotNull
    private static Retry retrySpec() {
        // Each error from the request is inspected. A TooManyRequestsWithRetryException
        // resubscribes after its own retry-after delay, once Mono.delay emits, and any other error
        // ends the retries and is passed on. No retry count is kept, so retries go on for as long
        // as that exception keeps arriving.
        return Retry.withThrowable(throwableFlux -> throwableFlux.flatMap(error -> {
            if (error instanceof TooManyRequestsWithRetryException) {
                Duration delay = ((TooManyRequestsWithRetryException) error).getRetryAfter();
                return Mono.delay(delay);
            }
            return Mono.error(error);
        }));
    }

    @NotNull
    private Mono<? extends Throwable> errorBadRequest(ClientResponse clientResponse) {
        LOGGER.warn(String.format("failed to fetch sca data. error : %s", clientResponse.statusCode()), clientResponse);
        // Whatever the real status, the caller sees a 400 with a fixed message and no response
        // body, so the actual status shows only in the log line above.
        return Mono.error(HttpClientErrorException.create(HttpStatus.BAD_REQUEST, "invalid query (400)", null, null, null));
    }

    public WebClient getClient() {
        return client;
    }

    public SamClientsProperties.ScaDataApiClientConfiguration getConfiguration() {
        return configuration;
    }
}
