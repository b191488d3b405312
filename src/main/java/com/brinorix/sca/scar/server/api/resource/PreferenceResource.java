/*
 * Reads and stores interface preferences through PreferencesService. These are per-table settings
 * keyed by table name, per-BOM-type settings keyed by bomType, scanner settings and the list of
 * review steps. Each PUT checks its body with requirePayload, needs USER_WRITE and answers a bare
 * 202. Each GET returns the service's object directly as JSON.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;
import static com.brinorix.sca.scar.server.user.domain.UserPermission.USER_WRITE;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.preference.domain.BomPreferences;
import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.domain.ScannerPreferences;
import com.brinorix.sca.scar.server.preference.domain.TablePreferences;
import com.brinorix.sca.scar.server.preference.model.request.BomPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.ScannerPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.TablePreferencesRequest;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;

import java.util.List;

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

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("preferences")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PreferenceResource {

    /**
     * Jersey resource model for this class, built by ResourceUtils.build under the name
     * preference.
     */
    public static final Resource DESCRIPTION = build("preference", PreferenceResource.class);

    private final PreferencesService preferencesService;

    @Inject
    public PreferenceResource(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    @GET
    @Path("/table/{tableName}")
    public TablePreferences getTablePreferences(@PathParam("tableName") String tableName) {
        // tableName goes through requireParam under its own name before the lookup.
        return this.preferencesService.getTablePreferences(requireParam(tableName, "tableName"));
    }

    @PUT
    @Path("/table/{tableName}")
    @Secured(USER_WRITE)
    public Response updateTablePreferences(@PathParam("tableName") String tableName, TablePreferencesRequest request) {
        // Both the table name and the body are checked before the update runs. The 202 carries no
        // Location.
        preferencesService.updateTablePreferences(requireParam(tableName, "tableName"), requirePayload(request));
        return Response.accepted().build();
    }

    @GET
    @Path("/bom/{bomType}")
    public BomPreferences getBomPreferences(@PathParam("bomType") String bomType) {
        // bomType is handed to the service as read from the path, without a requireParam call.
        return preferencesService.getBomPreferences(bomType);
    }

    @PUT
    @Path("/bom/{bomType}")
    @Secured(USER_WRITE)
    public Response updateBomPreferences(@PathParam("bomType") String bomType, BomPreferencesRequest request) {
        // As in the read, bomType reaches the service without requireParam, while the body goes
        // through requirePayload.
        preferencesService.updateBomPreferences(bomType, requirePayload(request));
        return Response.accepted().build();
    }

    @GET
    @Path("/scanner")
    public ScannerPreferences getScannerPreferences() {
        return this.preferencesService.getScannerPreferences();
    }

    @PUT
    @Path("/scanner")
    @Secured(USER_WRITE)
    public Response updateScannerPreferences(ScannerPreferencesRequest request) {
        // Scanner preferences have no key, so only the body is checked.
        preferencesService.updateScannerPreferences(requirePayload(request));
        return Response.accepted().build();
    }

    @GET
    @Path("/review/steps")
    public List<ReviewStep> getReviewSteps() {
        // The review steps list can only be read; this resource has no PUT for it.
        return preferencesService.getReviewSteps();
    }
}
