/*
 * Serves GET system/info, returning the SystemInfoView supplied by SystemService as JSON.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;

import com.brinorix.sca.scar.server.system.model.SystemInfoView;
import com.brinorix.sca.scar.server.system.service.SystemService;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.Resource;

/**
 * Information about the running server, its machine and its JVM.
 */
@Singleton
@Path("system")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SystemResource {
    public static final Resource DESCRIPTION = build("system", SystemResource.class);

    private final SystemService systemService;

    @Inject
    public SystemResource(SystemService systemService) {
        this.systemService = systemService;
    }

    @GET
    @Path("info")
    public SystemInfoView getSystemInfo() {
        // orElseThrow with no argument throws NoSuchElementException when the service gives an
        // empty Optional, so a missing view never becomes an empty success body.
        return systemService.getSystemInfo().orElseThrow();
    }
}
