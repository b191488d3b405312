/*
 * Finds, reads and edits files under "files". GET on the root searches by a required sha256 query
 * value, GET with an id reads one file, and PUT updates it through FileService. Boolean query
 * flags default to false when absent. The PUT answers 202 with a path-only Location back at
 * getFile.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.request.FileUpdateRequest;
import com.brinorix.sca.scar.server.bom.service.FileService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.server.model.Resource;

/**
 * JSON is declared for both directions; the PUT body is a FileUpdateRequest.
 */
@Singleton
@Path("files")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FileResource {

    /**
     * Resource model for this class, registered under the name "file".
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("file", FileResource.class);

    private final FileService fileService;

    @Inject
    public FileResource(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * sha256 is required, while onlyBoms is false unless given, for example
     * "?sha256=…&onlyBoms=true". The flag is passed to the search unchanged.
     */
    @GET
    @Secured(UserPermission.BOM_READ)
    public Collection<FileView> getFilesWithSha256(@QueryParam("sha256") String sha256,
            @QueryParam("onlyBoms") @DefaultValue("false") boolean onlyBoms) {
        return this.fileService.searchBySha256(ResourceUtils.requireParam(sha256, "sha256"), onlyBoms);
    }

    /**
     * full is false unless "?full=true" is sent, and it goes to the service as given.
     */
    @GET
    @Path("{fileId}")
    @Secured(UserPermission.BOM_READ)
    public FileView getFile(@PathParam("fileId") String fileId, @QueryParam("full") @DefaultValue("false") boolean full) {
        return this.fileService.getFile(ResourceUtils.requireParam(fileId, "fileId"), full);
    }

    /**
     * Both the id and the body are checked before the update runs.
     */
    @PUT
    @Path("{fileId}")
    @Secured(UserPermission.BOM_WRITE)
    public Response updateFile(@PathParam("fileId") String fileId, FileUpdateRequest request) {
        this.fileService.updateFile(ResourceUtils.requireParam(fileId, "fileId"), ResourceUtils.requirePayload(request));
        // The Location carries only the path "files/{fileId}" with no "full" query, so following
        // it returns the default view.
        return Response.accepted()
                .location(UriBuilder.fromResource(FileResource.class)
                        .path(FileResource.class, "getFile")
                        .host(null).scheme(null)
                        .build(fileId))
                .build();
    }

}
