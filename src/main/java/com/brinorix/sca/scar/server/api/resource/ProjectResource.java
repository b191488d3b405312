/*
 * Read-only JAX-RS endpoints under projects/{projectId} return the project, the build
 * configuration of its last BOM, its versions and its KPIs. Every handler first passes the path id
 * through requireId and then returns the service result, which Jersey writes as JSON. The KPIs
 * come from BomService and the rest from ProductService. The resource is a singleton whose only
 * fields are the two injected services, so it keeps no per-request state.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;

import com.brinorix.sca.scar.server.bom.model.ProjectView;
import com.brinorix.sca.scar.server.bom.model.VersionView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.service.BomService;
import com.brinorix.sca.scar.server.bom.service.ProductService;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.Resource;

/**
 * Projects reached directly by id, outside their product; the method names are the targets of the
 * links in ProjectView.
 */
@Singleton
@Path("projects")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ProjectResource {
    /**
     * The Jersey resource model is built once, when the class loads, from this class under the
     * name project.
     */
    public static final Resource DESCRIPTION = build("project", ProjectResource.class);

    private final ProductService productService;
    private final BomService bomService;

    @Inject
    public ProjectResource(ProductService productService, BomService bomService) {
        this.productService = productService;
        this.bomService = bomService;
    }

    @GET
    @Path("{projectId}")
    public ProjectView getProject(@PathParam("projectId") String projectId) {
        return productService.getProject(requireId(projectId));
    }

    /**
     * The build configuration of the project's latest BOM, ready to build a new version; 404 when
     * none is stored.
     */
    @GET
    @Path("{projectId}/last-bom-build-configuration")
    public BomBuildRequest getLastBomBuildConfiguration(@PathParam("projectId") String projectId) {
        return productService.getProjectLastBomBuildConfiguration(requireId(projectId));
    }

    @GET
    @Path("{projectId}/versions")
    public List<VersionView> getVersions(@PathParam("projectId") String projectId) {
        return productService.getProjectVersions(requireId(projectId));
    }

    @GET
    @Path("{projectId}/kpis")
    public Collection<KPIsView> getKpis(@PathParam("projectId") String projectId) {
        // KPIs come from BomService, unlike the other reads, and the result may hold several
        // KPIsView entries.
        return bomService.getKpisFromProject(requireId(projectId));
    }

    /**
     * A single place that names the path parameter, so every endpoint checks the id under the same
     * name, projectId.
     */
    private static String requireId(String projectId) {
        return requireParam(projectId, "projectId");
    }
}
