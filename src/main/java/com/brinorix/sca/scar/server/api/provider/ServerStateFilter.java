/*
 * Gates every request, before any resource is matched, on the server status and the application
 * mode, so it can only go by path prefixes and HTTP methods. While the status is anything other
 * than READY, only GET requests on the locale and bundle paths get through; the rest are aborted
 * with a JSON 503. Once READY, UNINITIALIZED mode allows only SSE GETs, internationalization GETs
 * and GET or POST on the application path, throwing ServerNotInitializedException otherwise.
 * INITIALIZED mode rejects any POST on the application path with CannotOverwriteConfigException.
 */
package com.brinorix.sca.scar.server.api.provider;

import com.brinorix.sca.scar.server.api.exception.CannotOverwriteConfigException;
import com.brinorix.sca.scar.server.api.exception.ServerNotInitializedException;
import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.scar.server.api.resource.ApplicationResource;
import com.brinorix.sca.scar.server.api.resource.BundleResource;
import com.brinorix.sca.scar.server.api.resource.LocaleResource;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Predicates;

import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Filter the access to the resources depending of the server's state.
 */
@Provider
@PreMatching
public class ServerStateFilter implements ContainerRequestFilter {

    private final ScarServerProperties scarServerProperties;
    private final ServerStatusHolder serverStatusHolder;

    /**
     * Constructor
     * @param scarServerProperties SCAR properties
     * @param serverStatusHolder status of the server
     */
    public ServerStateFilter(ScarServerProperties scarServerProperties, ServerStatusHolder serverStatusHolder) {
        this.scarServerProperties = Guards.notNull(scarServerProperties, IllegalStateException::new);
        this.serverStatusHolder = serverStatusHolder;
    }

    @Override
    public void filter(ContainerRequestContext context) {
        ServerStatusHolder.ServerStatus status = this.serverStatusHolder.getStatus();
        // The internationalization exemption lets clients load locale and bundle text before the
        // server is READY; abortWith ends the chain, so the method returns at once.
        if(!ServerStatusHolder.ServerStatus.READY.equals(status) && !isInternationalizationRequest(context)) {
            context.abortWith(serverNotReady());
            return;
        }

        // Each Optional chain throws only when both the mode test and the request test hold.
        // Example: a PUT to the application path's connection-type in UNINITIALIZED mode is
        // neither SSE, internationalization nor a GET or POST there, so it throws
        // ServerNotInitializedException.
        Optional.ofNullable(context)
                .filter(crc -> ApplicationMode.UNINITIALIZED.equals(this.scarServerProperties.getMode()))
                .filter(ServerStateFilter::forbiddenWhenUninitialized)
                .ifPresent(d -> {throw new ServerNotInitializedException();});

        // Example: in INITIALIZED mode a POST to the application path's initialize matches
        // isInitializationRequest and throws CannotOverwriteConfigException, while a GET to its
        // configuration passes.
        Optional.ofNullable(context)
                .filter(crc -> ApplicationMode.INITIALIZED.equals(this.scarServerProperties.getMode()))
                .filter(ServerStateFilter::forbiddenWhenInitialized)
                .ifPresent(d -> {throw new CannotOverwriteConfigException();});
    }

    /**
     * True when the request falls outside all three allowed groups; the three tests are or-ed and
     * then negated, and a null context yields false.
     */
    private static Boolean forbiddenWhenUninitialized(final ContainerRequestContext containerRequestContext) {
        return Optional.ofNullable(containerRequestContext)
                .filter(
                        Predicates.wrap(ServerStateFilter::isSseRequest)
                                .or(ServerStateFilter::isInternationalizationRequest).or(ServerStateFilter::isInitializingRequest)
                                .negate()
                ).isPresent();
    }

    /**
     * Only POSTs under the application path count here; GETs under it pass in INITIALIZED mode.
     */
    private static Boolean forbiddenWhenInitialized(final ContainerRequestContext containerRequestContext) {
        return Optional.ofNullable(containerRequestContext)
                .filter(
                        Predicates.wrap(ServerStateFilter::isInitializationRequest)
                ).isPresent();
    }

    /**
     * Matches GET requests whose path begins with sse.
     */
    private static Boolean isSseRequest(final ContainerRequestContext crc) {
        return Optional.ofNullable(crc)
                .filter(pathStartsWith("sse"))
                .filter(httpMethod(HttpMethod.GET))
                .isPresent();
    }

    private static Boolean isInternationalizationRequest(final ContainerRequestContext crc) {
        return Optional.ofNullable(crc)
                .filter(pathStartsWith(LocaleResource.DESCRIPTION.getPath(), BundleResource.DESCRIPTION.getPath()))
                .filter(httpMethod(HttpMethod.GET))
                .isPresent();
    }

    /**
     * Differs from isInitializationRequest only by also accepting GET, which lets GET endpoints
     * under the application path through before initialization.
     */
    private static Boolean isInitializingRequest(final ContainerRequestContext crc) {
        return Optional.ofNullable(crc)
                .filter(pathStartsWith(ApplicationResource.DESCRIPTION.getPath()))
                .filter(httpMethod(HttpMethod.GET).or(httpMethod(HttpMethod.POST)))
                .isPresent();
    }

    private static Boolean isInitializationRequest(final ContainerRequestContext crc) {
        return Optional.ofNullable(crc)
                .filter(pathStartsWith(ApplicationResource.DESCRIPTION.getPath()))
                .filter(httpMethod(HttpMethod.POST))
                .isPresent();
    }

    /**
     * Builds a predicate that tests the path from UriInfo.getPath against each given prefix with
     * startsWith; a null context or path fails it. Example: a prefix p matches p itself and
     * p/initialize alike.
     */
    private static Predicate<ContainerRequestContext> pathStartsWith(final String ... path) {
        return crc -> Optional.ofNullable(crc)
                .map(ContainerRequestContext::getUriInfo).map(UriInfo::getPath)
                .filter(p -> Arrays.stream(path).anyMatch(p::startsWith))
                .isPresent();
    }

    /**
     * Compares the request's method name exactly, case included, with the given HttpMethod
     * constant.
     */
    private static Predicate<ContainerRequestContext> httpMethod(final String method) {
        return crc -> Optional.ofNullable(crc)
                .map(ContainerRequestContext::getMethod)
                .filter(m -> m.equals(method))
                .isPresent();
    }

    /**
     * The 503 body is a JSON ApiError carrying the numeric status, the code server_not_ready and
     * the current time.
     */
    private static Response serverNotReady() {
        return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .entity(ApiError.builder()
                        .status(Response.Status.SERVICE_UNAVAILABLE.getStatusCode())
                        .code("server_not_ready")
                        .message("Server is unavailable")
                        .timestamp(Instant.now())
                        .build())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}
