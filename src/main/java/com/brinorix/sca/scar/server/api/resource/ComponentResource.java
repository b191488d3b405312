/*
 * Reads, replaces and lists dependencies of single components under "components". Reads use
 * ComponentReadService and the full update uses ComponentEditService. Every id passes requireId
 * first. The PUT answers 202 with a relative Location back at getComponent, built by accepted.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.model.DependenciesFilter;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.component.model.DependencyView;
import com.brinorix.sca.scar.server.component.model.request.FullUpdateRequest;
import com.brinorix.sca.scar.server.component.service.ComponentEditService;
import com.brinorix.sca.scar.server.component.service.ComponentReadService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.server.model.Resource;

/**
 * Declares JSON for both request and response bodies on all methods, including the GET that reads
 * a DependenciesFilter body.
 */
@Singleton
@Path("components")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ComponentResource {

    /**
     * Resource model for this class, registered under the name "component".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("component", ComponentResource.class);

    private final ComponentReadService componentReadService;
    private final ComponentEditService componentEditService;

    @Inject
    public ComponentResource(ComponentReadService componentReadService, ComponentEditService componentEditService) {
        this.componentReadService = componentReadService;
        this.componentEditService = componentEditService;
    }

    @GET
    @Path("{componentId}")
    @Secured(UserPermission.BOM_READ)
    public ComponentView getComponent(@PathParam("componentId") String componentId) {
        return this.componentReadService.get(requireId(componentId));
    }

    /**
     * Needs BOM_WRITE, like BOM edits, and replaces the component from the full request body.
     */
    @PUT
    @Path("{componentId}")
    @Secured(UserPermission.BOM_WRITE)
    public Response updateComponent(@PathParam("componentId") String componentId, FullUpdateRequest request) {
        this.componentEditService.updateComponent(requireId(componentId), ResourceUtils.requirePayload(request));
        // Uses the raw componentId, which requireId has already checked above.
        return accepted(componentId);
    }

    /**
     * The optional filter comes from the request body even on this GET, so a request without a
     * body gets a null filter.
     */
    @GET
    @Path("{componentId}/dependencies")
    @Secured(UserPermission.BOM_READ)
    public Collection<DependencyView> getDependencies(@PathParam("componentId") String componentId,
            DependenciesFilter filter) {
        requireId(componentId);
        // A null filter or null version falls back to the versionless lookup. Otherwise the
        // version goes through Opt.ofBlankString, and only a present result makes the lookup use
        // that version.
        return Optional.ofNullable(filter)
                .map(DependenciesFilter::getComponentVersion)
                .flatMap(Opt::ofBlankString)
                .map(cv -> this.componentReadService.getDependencies(componentId, cv))
                .orElseGet(() -> this.componentReadService.getDependencies(componentId));
    }

    /**
     * Path-only Location for getComponent: the host and scheme are cleared, so id "c1" gives a
     * path ending in "components/c1".
     */
    private Response accepted(String id) {
        return Response.accepted()
                .location(UriBuilder.fromResource(ComponentResource.class)
                        .path(ComponentResource.class, "getComponent")
                        .host(null).scheme(null)
                        .build(id))
                .build();
    }

    /**
     * Error messages name the parameter "componentId".
     */
    private static String requireId(String componentId) {
        return ResourceUtils.requireParam(componentId, "componentId");
    }
}
