/*
 * Lets clients inspect the BOM build and export executors and their tasks under "executors/bom".
 * Every call is a read through BomTaskService. getBomBuild and getBomExport are the targets of the
 * Location headers that BomResource returns for new builds and exports. No method here carries a
 * @Secured permission.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildExecutorView;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildTaskView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportExecutorView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportTaskView;
import com.brinorix.sca.scar.server.bom.service.BomTaskService;

import java.util.Collection;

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
 * Endpoint for API Executor methods
 */
@Singleton
@Path("executors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExecutorResource {

    /**
     * Resource model for this class, registered under the name "executor".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("executor", ExecutorResource.class);

    private final BomTaskService bomTaskService;

    @Inject
    public ExecutorResource(BomTaskService bomTaskService) {
        this.bomTaskService = bomTaskService;
    }

    /**
     * Returns the build executor's own view, apart from its task list.
     */
    @GET
    @Path("bom/builder")
    public BomBuildExecutorView getBomBuilder() {
        return this.bomTaskService.getBomBuildExecutor();
    }

    /**
     * Lists the build tasks that BomTaskService reports.
     */
    @GET
    @Path("bom/builder/builds")
    public Collection<BomBuildTaskView> getBomBuilds() {
        return this.bomTaskService.getBomBuildTasks();
    }

    /**
     * Location target after BomResource.createBom; the build task id must be present.
     */
    @GET
    @Path("bom/builder/builds/{bomBuildId}")
    public BomBuildTaskView getBomBuild(@PathParam("bomBuildId") String bomBuildId) {
        return this.bomTaskService.getBomBuildTask(ResourceUtils.requireParam(bomBuildId, "bomBuildId"));
    }

    /**
     * Returns the export executor's view.
     */
    @GET
    @Path("bom/exporter")
    public BomExportExecutorView getBomExporter() {
        return this.bomTaskService.getBomExportExecutor();
    }

    /**
     * Export tasks are listed under "bom/exports", not under "bom/exporter".
     */
    @GET
    @Path("bom/exports")
    public Collection<BomExportTaskView> getBomExports() {
        return this.bomTaskService.getBomExportTasks();
    }

    /**
     * BomResource.exportBom puts the export task id into this {bomId} segment, and that value is
     * what the service looks up.
     */
    @GET
    @Path("bom/exports/{bomId}")
    public BomExportTaskView getBomExport(@PathParam("bomId") String bomId) {
        return this.bomTaskService.getBomExportTask(ResourceUtils.requireParam(bomId, "bomId"));
    }

}
