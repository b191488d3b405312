/*
 * Exposes the BOM REST API under "boms". Reads go straight to BomService, while building, deleting
 * and exporting go through BomTaskService as tasks. Most handlers first check their ids with
 * ResourceUtils.requireParam and their body with requirePayload, then call one service method and
 * return its value or a Response. Update, build and export answer with a relative Location header:
 * an update points back at getBom, while build and export point at the matching ExecutorResource
 * task endpoint, where clients poll for progress. All handlers except the search carry a @Secured
 * permission.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.exception.InvalidParamException;
import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.request.SearchFromType;
import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.CategoryView;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.FolderView;
import com.brinorix.sca.scar.server.bom.model.NodeView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.model.request.BomExportRequest;
import com.brinorix.sca.scar.server.bom.model.request.BomPatchRequest;
import com.brinorix.sca.scar.server.bom.service.BomService;
import com.brinorix.sca.scar.server.bom.service.BomTaskService;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.InputStream;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONException;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.model.Resource;
import org.slf4j.Logger;

/**
 * Endpoint for API Bom methods
 */
@Singleton
@Path("boms")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class BomResource {

    /**
     * Used only by exportBom, to log a failed export before it answers 409.
     */
    private static final Logger LOGGER = SCALoggerFactory.getLogger(BomResource.class);

    /**
     * Resource model built from this class's annotations under the name "bom", exposed as a public
     * constant for use outside the class.
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("bom", BomResource.class);

    private final BomService bomService;

    private final BomTaskService bomTaskService;

    @Inject
    public BomResource(BomService bomService, BomTaskService bomTaskService) {
        this.bomService = bomService;
        this.bomTaskService = bomTaskService;
    }

    /**
     * Requires BOM_READ, like the per-BOM reads, before every BOM is listed.
     */
    @GET
    @Secured(UserPermission.BOM_READ)
    public Collection<BomView> getBoms() {
        return bomService.getAllBoms();
    }

    /**
     * The id is checked by requireId before the lookup, so a missing id fails as a parameter error
     * instead of reaching the service.
     */
    @GET
    @Path("{bomId}")
    @Secured(UserPermission.BOM_READ)
    public BomView getBom(@PathParam("bomId") String bomId) {
        return bomService.getBom(requireId(bomId));
    }

    /**
     * Applies the components category, license policy and review step changes
     * that are set in the request to the given BOM.
     *
     * @param bomId   the id of the BOM to edit
     * @param request the changes to apply
     * @return 202 Response Accepted with the location of the BOM.
     */
    @PATCH
    @Path("{bomId}")
    @Secured(UserPermission.BOM_WRITE)
    public Response updateBom(@PathParam("bomId") String bomId, BomPatchRequest request) {
        // Called only for its check; the returned value is ignored and the raw bomId is used
        // below, which is the same string.
        requireId(bomId);
        ResourceUtils.requirePayload(request);
        // The three changes are independent and applied in this order: category, then policy, then
        // review step. An absent sub-request is skipped, so a body with none of them changes
        // nothing but still gets 202. A failure in a later step does not undo an earlier one.
        Optional.ofNullable(request.getChangeCategory())
                .ifPresent(cc -> this.bomService.updateComponentsCategory(bomId, cc));
        Optional.ofNullable(request.getChangePolicyRequest())
                .ifPresent(cpr -> this.bomService.updateLicensePolicy(bomId, cpr.getPolicyId()));
        Optional.ofNullable(request.getChangeReviewStep())
                .ifPresent(crs -> this.bomService.updateBomReviewStep(bomId, crs.getStep()));
        // Host and scheme are cleared so the Location is path-only: the class path "boms" plus
        // getBom's "{bomId}" template, so bomId "abc" gives a path ending in "boms/abc".
        return Response.accepted()
                       .location(UriBuilder.fromResource(BomResource.class)
                                           .path(BomResource.class, "getBom")
                                           .host(null).scheme(null)
                                           .build(bomId))
                       .build();
    }

    /**
     * Unlike the other handlers, sourceType is not passed through requireParam. The stream and the
     * client's file name from the multipart "file" part go to the task service. The answer is 200
     * with a JSON object holding one "fileId" entry.
     */
    @POST
    @Path("upload/{sourceType}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Secured(UserPermission.BOM_WRITE)
    public Response uploadBomArchive(@PathParam("sourceType") String sourceType,
            @FormDataParam("file") InputStream fileInputStream,
            @FormDataParam("file") FormDataContentDisposition fileMetaData) {
        String fileId = this.bomTaskService.processBomArchiveUpload(sourceType, fileMetaData.getFileName(), fileInputStream);
        return Response.ok().entity(Collections.singletonMap("fileId", fileId)).build();
    }

    /**
     * A null task id from the task service means the build executor took no new task.
     */
    @POST
    @Secured(UserPermission.BOM_WRITE)
    public Response createBom(BomBuildRequest request) {
        String id = this.bomTaskService.createBomBuildTask(ResourceUtils.requirePayload(request));
        if (id == null) {
            // The busy case returns 503 with an ApiError body carrying the code
            // "task_executor_busy" and the current time, so clients can retry later.
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(
                    ApiError.builder().status(Response.Status.SERVICE_UNAVAILABLE.getStatusCode())
                            .code("task_executor_busy")
                            .message("Unable to execute task. Executor is currently busy.")
                            .timestamp(Instant.now()).build()).build();
        }
        // An accepted build returns 206 with a Location pointing at ExecutorResource.getBomBuild,
        // so task id "t1" gives a path ending in "executors/bom/builder/builds/t1".
        return Response.status(Response.Status.PARTIAL_CONTENT)
                       .location(UriBuilder.fromResource(ExecutorResource.class)
                                           .path(ExecutorResource.class, "getBomBuild")
                                           .host(null).scheme(null)
                                           .build(id))
                       .build();
    }

    /**
     * Deletion is only queued as a task, so the 202 carries no Location and the BOM may still be
     * readable for a while.
     */
    @DELETE
    @Path("{bomId}")
    @Secured(UserPermission.BOM_WRITE)
    public Response deleteBom(@PathParam("bomId") String bomId) {
        this.bomTaskService.createBomDeleteTask(requireId(bomId));
        return Response.accepted().build();
    }

    /**
     * Both query parameters are required. "from" must exactly match a SearchFromType constant
     * name, because valueOf is case-sensitive, so "catalog" in lower case is rejected.
     */
    @GET
    @Path("search")
    public Collection<BomView> searchBomsLinkedTo(@QueryParam("linkedId") String linkedId, @QueryParam("from") String from) {
        ResourceUtils.requireParam(linkedId, "linkedId");
        ResourceUtils.requireParam(from, "from");
        SearchFromType searchFromType;
        try {
            searchFromType = SearchFromType.valueOf(from);
        } catch (IllegalArgumentException e) {
            // Turns valueOf's IllegalArgumentException into a parameter error that names the bad
            // value and "from".
            throw new InvalidParamException(from, "from");
        }
        // CATALOG searches by component and VULNERABILITY by vulnerability. Any other constant
        // falls through to the license search.
        if (SearchFromType.CATALOG.equals(searchFromType)) {
            return this.bomService.searchBomFromComponent(linkedId);
        }
        if (SearchFromType.VULNERABILITY.equals(searchFromType)) {
            return this.bomService.searchBomFromVulnerability(linkedId);
        }
        return this.bomService.searchBomFromLicense(linkedId);
    }

    @GET
    @Path("{bomId}/categories")
    @Secured(UserPermission.BOM_READ)
    public Collection<CategoryView> getCategories(@PathParam("bomId") String bomId) {
        return this.bomService.getCategories(requireId(bomId));
    }

    /**
     * A null GetRequest bean is replaced by a fresh default one, so the service always receives a
     * non-null request.
     */
    @GET
    @Path("{bomId}/categories/{categoryName}/components")
    @Secured(UserPermission.BOM_READ)
    public Collection<ComponentView> getCategoryComponents(@PathParam("bomId") String bomId,
                                                           @PathParam("categoryName") String categoryName, @BeanParam GetRequest req) {
        return this.bomService.getComponents(requireId(bomId), ResourceUtils.requireParam(categoryName, "categoryName"),
                                             Objects.requireNonNullElseGet(req, GetRequest::new));
    }

    @GET
    @Path("{bomId}/components")
    @Secured(UserPermission.BOM_READ)
    public Collection<ComponentView> getComponents(@PathParam("bomId") String bomId, @BeanParam GetRequest req) {
        // Same default as above: without a GetRequest the service gets a new default one.
        return this.bomService.getComponents(requireId(bomId), Objects.requireNonNullElseGet(req, GetRequest::new));
    }

    @GET
    @Path("{bomId}/components/{componentId}")
    @Secured(UserPermission.BOM_READ)
    public ComponentView getComponent(@PathParam("bomId") String bomId, @PathParam("componentId") String componentId) {
        return this.bomService.getComponent(requireId(bomId), ResourceUtils.requireParam(componentId, "componentId"));
    }

    @GET
    @Path("{bomId}/components/{componentId}/files")
    @Secured(UserPermission.BOM_READ)
    public Collection<FileView> getFiles(@PathParam("bomId") String bomId, @PathParam("componentId") String componentId) {
        return this.bomService.getComponentFiles(requireId(bomId), ResourceUtils.requireParam(componentId, "componentId"));
    }

    @GET
    @Path("{bomId}/nodes/root")
    @Secured(UserPermission.BOM_READ)
    public FolderView getRootNode(@PathParam("bomId") String bomId) {
        // Calls requireParam directly with "bomId", which is the same check requireId performs.
        return this.bomService.getRootNode(ResourceUtils.requireParam(bomId, "bomId"));
    }

    @GET
    @Path("{bomId}/nodes/{nodeId}/children")
    @Secured(UserPermission.BOM_READ)
    public Collection<NodeView> getNodeChildren(@PathParam("bomId") String bomId, @PathParam("nodeId") String nodeId) {
        return this.bomService.getNodeChildren(requireId(bomId), ResourceUtils.requireParam(nodeId, "nodeId"));
    }

    @GET
    @Path("{bomId}/compliances")
    @Secured(UserPermission.BOM_READ)
    public Collection<LightLicenseView> getCompliances(@PathParam("bomId") String bomId) {
        return this.bomService.getCompliances(requireId(bomId));
    }

    @GET
    @Path("{bomId}/kpis")
    @Secured(UserPermission.BOM_READ)
    public KPIsView getKpis(@PathParam("bomId") String bomId) {
        return this.bomService.getKpis(requireId(bomId));
    }

    /**
     * Needs only BOM_READ, because exporting reads the BOM and does not change it.
     */
    @POST
    @Path("{bomId}/export")
    @Secured(UserPermission.BOM_READ)
    public Response exportBom(@PathParam("bomId") String bomId, BomExportRequest request) {
        String taskId;
        try {
            taskId = this.bomTaskService.createBomExportTask(requireId(bomId),
                                                             ResourceUtils.requirePayload(request));
        } catch (IllegalAccessException | JSONException e) {
            LOGGER.error("fail to export BOM", e);
            return Response.status(Response.Status.CONFLICT).build();
        }
        // Returns 206 with a Location at ExecutorResource.getBomExport; the export task id fills
        // that method's {bomId} template.
        return Response.status(Response.Status.PARTIAL_CONTENT)
                       .location(UriBuilder.fromResource(ExecutorResource.class)
                                           .path(ExecutorResource.class, "getBomExport")
                                           .host(null).scheme(null)
                                           .build(taskId))
                       .build();
    }

    /**
     * Shared id check for most handlers here, so any error names the parameter "bomId".
     */
    private static String requireId(String bomId) {
        return ResourceUtils.requireParam(bomId, "bomId");
    }

}
