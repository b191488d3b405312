/*
 * Reads and edits the single "central" catalog under "catalogs/central". GET returns the whole
 * CatalogView. PATCH passes a required request body to CatalogService.updateCatalog and answers
 * 202 with no Location. Reading needs CATALOG_READ and writing needs CATALOG_WRITE.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.model.request.catalog.CatalogRequest;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.bom.model.CatalogView;
import com.brinorix.sca.scar.server.bom.service.CatalogService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.model.Resource;

/**
 * Endpoint for API Catalog methods
 */
@Singleton
@Path("catalogs")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CatalogResource {

    /**
     * Resource model for this class, registered under the name "catalog".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("catalog", CatalogResource.class);

    private final CatalogService catalogService;

    @Inject
    public CatalogResource(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @GET
    @Path("central")
    @Secured(UserPermission.CATALOG_READ)
    public CatalogView getCatalog() {
        return this.catalogService.getCatalog();
    }

    /**
     * requirePayload rejects an empty body before the service runs. The 202 carries no Location
     * because the catalog is always at the same path.
     */
    @PATCH
    @Path("central")
    @Secured(UserPermission.CATALOG_WRITE)
    public Response addOrRemoveComponent(CatalogRequest request) {
        this.catalogService.updateCatalog(ResourceUtils.requirePayload(request));
        return Response.accepted().build();
    }

}
