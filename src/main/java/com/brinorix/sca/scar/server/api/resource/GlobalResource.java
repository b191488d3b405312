/*
 * Serves cross-BOM data under "global": overall KPIs, and the latest BOMs ranked by a chosen
 * field. The field name from the query is matched against FieldSelector constants before
 * GlobalService is called.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.global.model.FieldSelector;
import com.brinorix.sca.scar.server.global.model.GlobalKPIView;
import com.brinorix.sca.scar.server.global.service.GlobalService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.Resource;

/**
 * Endpoint for API "global" methods
 */
@Singleton
@Path("global")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GlobalResource {

    /**
     * Resource model for this class, registered under the name "global".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("global", GlobalResource.class);

    private final GlobalService globalService;

    @Inject
    public GlobalResource(GlobalService globalService) {
        this.globalService = globalService;
    }

    @GET
    @Path("/kpis")
    public GlobalKPIView getGlobalKPIs() {
        return this.globalService.getGlobalKPIs();
    }

    /**
     * filter defaults to "CREATED" and must equal a constant name exactly, so "created" matches
     * nothing. No match throws BadRequestException, which gives 400 before the service is called.
     */
    @GET
    @Path("/latest")
    public List<BomView> getLatestBoms(@QueryParam("filter") @DefaultValue("CREATED") String filter) {
        FieldSelector fieldSelector = FieldSelector.stream().filter(f -> f.name().equals(filter))
                .findAny().orElseThrow(BadRequestException::new);
        return this.globalService.getLatestBoms(fieldSelector);
    }

}
