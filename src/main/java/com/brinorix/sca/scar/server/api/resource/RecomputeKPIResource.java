/*
 * Takes a POST whose JSON body names a BOM, requires BOM_WRITE through @Secured, and starts a
 * basic KPI recomputation through RecomputeService without waiting for it. The handler checks the
 * body and then its bomId. It passes the id to the service and wraps the returned task id in a
 * one-entry JSON object.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;

import com.brinorix.sca.scar.server.api.model.request.RecomputeKPIBaseRequest;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.kpi.service.RecomputeService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.model.Resource;

/**
 * Recomputes the basic KPIs of a BOM in the background.
 */
@Singleton
@Path("kpis/recompute")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RecomputeKPIResource {
    public static final Resource DESCRIPTION = build("recomputeKPI", RecomputeKPIResource.class);

    private final RecomputeService recomputeService;

    @Inject
    public RecomputeKPIResource(RecomputeService recomputeService) {
        this.recomputeService = recomputeService;
    }

    /**
     * Answers 202 with the id of the background task; an unknown BOM gives 404 and a busy
     * executor 503.
     */
    @POST
    @Secured(UserPermission.BOM_WRITE)
    public Response recomputeBasicKpi(RecomputeKPIBaseRequest request) {
        // requirePayload runs first, so a missing body is reported before getBomId could be called
        // on null.
        String bomId = requireParam(requirePayload(request).getBomId(), "bomId");
        String taskId = recomputeService.recomputeBasicKpi(bomId);
        // Example: a task id t1 gives status 202 with the body {"taskId":"t1"}.
        return Response.accepted(Collections.singletonMap("taskId", taskId)).build();
    }
}
