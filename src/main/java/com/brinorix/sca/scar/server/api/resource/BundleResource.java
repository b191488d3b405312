/*
 * Serves the UI message bundle for one locale under "system/bundles/{locale}", returning as JSON
 * whatever SystemService yields for it. Nothing in this class checks the locale string before it
 * is passed on.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.system.service.SystemService;
import com.fasterxml.jackson.databind.JsonNode;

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
 * Endpoint for API Bundle methods
 */
@Singleton
@Path("system/bundles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class BundleResource {

    /**
     * Resource model for this class, registered under the name "bundle".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("bundle", BundleResource.class);

    private final SystemService systemService;

    @Inject
    public BundleResource(SystemService systemService) {
        this.systemService = systemService;
    }

    @GET
    @Path("{locale}")
    public JsonNode getMessages(@PathParam("locale") String locale) {
        return systemService.getBundleMessages(locale);
    }
}
