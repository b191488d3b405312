/*
 * JAX-RS endpoints under roles follow the same pattern as the user endpoints: USER_READ guards the
 * two reads and USER_WRITE guards create, edit and delete. Each handler checks the path id and the
 * body through ResourceUtils and delegates to UserService. A new role gets 201 with a Location, an
 * edit gets 202 with a Location, and a delete gets a bare 202. The list returns detailed role
 * views, while a single read returns the plain UserRoleView.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.model.DetailedUserRoleView;
import com.brinorix.sca.scar.server.user.model.UserRoleView;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRoleRequest;
import com.brinorix.sca.scar.server.user.model.request.EditUserRoleRequest;
import com.brinorix.sca.scar.server.user.service.UserService;

import java.net.URI;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("roles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserRolesResource {
    public static final Resource DESCRIPTION = build("userRole", UserRolesResource.class);

    private final UserService userService;

    @Inject
    public UserRolesResource(UserService userService) {
        this.userService = userService;
    }

    /**
     * Every role but the owner one, with its number of users.
     */
    @GET
    @Secured(UserPermission.USER_READ)
    public Collection<DetailedUserRoleView> getUserRoles() {
        return this.userService.getDetailedUserRoles();
    }

    @GET
    @Path("{userRoleId}")
    @Secured(UserPermission.USER_READ)
    public UserRoleView getUserRole(@PathParam("userRoleId") String userRoleId) {
        return this.userService.getUserRole(requireId(userRoleId));
    }

    @POST
    @Secured(UserPermission.USER_WRITE)
    public Response createUserRole(CreateUserRoleRequest request) {
        // requirePayload's result goes straight to the service, and the id the service returns is
        // the one placed in the Location header.
        final String userRoleId = this.userService.createUserRole(requirePayload(request));
        return Response.created(location(userRoleId)).build();
    }

    @PUT
    @Path("{userRoleId}")
    @Secured(UserPermission.USER_WRITE)
    public Response updateUserRole(@PathParam("userRoleId") String userRoleId, EditUserRoleRequest request) {
        // The path id is checked before the body, since requireId is evaluated first as the first
        // argument.
        this.userService.editUserRole(requireId(userRoleId), requirePayload(request));
        return Response.accepted().location(location(userRoleId)).build();
    }

    @DELETE
    @Path("{userRoleId}")
    @Secured(UserPermission.USER_WRITE)
    public Response deleteUserRole(@PathParam("userRoleId") String userRoleId) {
        this.userService.deleteUserRole(requireId(userRoleId));
        return Response.accepted().build();
    }

    /**
     * The URI is built from the class path and the {userRoleId} template of getUserRole, with
     * scheme and host set to null. For id 7 the path ends in roles/7.
     */
    private static URI location(String userRoleId) {
        return UriBuilder.fromResource(UserRolesResource.class)
                         .path(UserRolesResource.class, "getUserRole")
                         .host(null)
                         .scheme(null)
                         .build(userRoleId);
    }

    /**
     * Every endpoint checks the path id under the same name, userRoleId.
     */
    private static String requireId(String userRoleId) {
        return requireParam(userRoleId, "userRoleId");
    }
}
