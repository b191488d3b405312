/*
 * Lets clients browse a file-system tree through SystemService: two fixed roots, any item by id,
 * an item's parent and children, and the chain between two items. Children and between queries can
 * be narrowed by an extension filter. getExtensionFilter reads that filter from the request's
 * Content-Type parameters, using the HttpHeaders held in the field.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;

import com.brinorix.sca.scar.server.api.util.ScarMediaType;
import com.brinorix.sca.scar.server.system.model.NavigableFolderView;
import com.brinorix.sca.scar.server.system.model.NavigableItemView;
import com.brinorix.sca.scar.server.system.service.SystemService;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.Resource;
import org.slf4j.Logger;

@Singleton
@Path("navigate")
@Consumes({MediaType.APPLICATION_JSON, "application/vnd.brinorix.scar.navigate.v1+json"})
@Produces(MediaType.APPLICATION_JSON)
public class NavigateResource {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(NavigateResource.class);
    public static final Resource DESCRIPTION = build("navigate", NavigateResource.class);

    // Request headers, used only by getExtensionFilter. The field is set by the constructor and is
    // also marked @Context.
    @Context
    private HttpHeaders httpHeaders;
    private final SystemService service;

    @Inject
    public NavigateResource(SystemService service, HttpHeaders httpHeaders) {
        this.service = service;
        this.httpHeaders = httpHeaders;
    }

    // system-root and scanner-root are literal segments, so they match ahead of the {itemId}
    // template.
    @GET
    @Path("system-root")
    public NavigableFolderView getRoot() {
        return service.getSystemRootFolder();
    }

    @GET
    @Path("scanner-root")
    public NavigableFolderView getUserRoot() {
        return service.getScannerRootFolder();
    }

    @GET
    @Path("{itemId}")
    public NavigableItemView getItem(@PathParam("itemId") String itemId) {
        return service.getFileSystemItem(requireParam(itemId, "itemId"));
    }

    @GET
    @Path("{itemId}/parent")
    public NavigableFolderView getItemParent(@PathParam("itemId") String itemId) {
        return service.getItemParent(requireParam(itemId, "itemId"));
    }

    @GET
    @Path("{itemId}/children")
    public Collection<NavigableItemView> getItemChildren(@PathParam("itemId") String itemId) {
        // The filter passed here is null when the request has no compatible media type or no
        // extension parameter.
        return service.getItemChildren(requireParam(itemId, "itemId"), getExtensionFilter());
    }

    @GET
    @Path("{fromItemId}/to/{toItemId}")
    public NavigableItemView getItemsBetween(@PathParam("fromItemId") String fromItemId, @PathParam("toItemId") String toItemId) {
        // Both ids are checked before the service call, and the same extension filter as for
        // children is passed along.
        return service.getItemsBetween(requireParam(fromItemId, "fromItemId"), requireParam(toItemId, "toItemId"), getExtensionFilter());
    }

    // Returns the Content-Type's extension parameter only when that type is compatible with
    // ScarMediaType.APPLICATION_NAVIGATE_TYPE. A missing Content-Type, a plain application/json
    // one, or a type without the parameter gives null. For example, the navigate vendor type with
    // extension=java yields java.
    private String getExtensionFilter() {
        return Opt.ofNullable(httpHeaders.getMediaType())
                  .filter(mt -> ScarMediaType.isCompatible(ScarMediaType.APPLICATION_NAVIGATE_TYPE, mt))
                  .map(mt -> (String) mt.getParameters().get("extension"))
                  .orElse(null);
    }

}
