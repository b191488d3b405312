/*
 * JAX-RS endpoints under users list, read, create, edit and delete local users, change a password,
 * and report the signed-in user through whoami. The reads need USER_READ and the writes USER_WRITE
 * through @Secured, while whoami and the password change carry no @Secured. Handlers check the
 * path id and the body, and test any new password against the injected Passay validator before
 * calling the service. They then delegate to UserService and answer 201 or 202, with a Location
 * built from the path of getUser on every write but delete.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.util.SecurityUtils;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.exception.InvalidPasswordException;
import com.brinorix.sca.scar.server.user.model.FullUserView;
import com.brinorix.sca.scar.server.user.model.request.ChangeUserPasswordRequest;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRequest;
import com.brinorix.sca.scar.server.user.model.request.EditUserRequest;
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
import org.passay.PasswordData;
import org.passay.PasswordValidator;

@Singleton
@Path("users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
    public static final Resource DESCRIPTION = build("user", UserResource.class);

    private final UserService userService;
    private final PasswordValidator passwordValidator;

    @Inject
    public UserResource(UserService userService, PasswordValidator passwordValidator) {
        this.userService = userService;
        this.passwordValidator = passwordValidator;
    }

    @GET
    @Secured(UserPermission.USER_READ)
    public Collection<FullUserView> getUsers() {
        return this.userService.getUsers();
    }

    /**
     * The signed-in user; 204 when nobody is signed in (always the case in SINGLE_USER mode).
     */
    @GET
    @Path("whoami")
    public FullUserView whoami() {
        // The user comes straight from SecurityUtils, without going through UserService.
        return SecurityUtils.getLoggedInUser();
    }

    @GET
    @Path("{userId}")
    @Secured(UserPermission.USER_READ)
    public FullUserView getUser(@PathParam("userId") String userId) {
        return this.userService.getUser(requireId(userId));
    }

    @POST
    @Secured(UserPermission.USER_WRITE)
    public Response createUser(CreateUserRequest request) {
        requirePayload(request);
        // The strength check runs before createUser, so a weak password leaves nothing stored.
        requireValidPassword(request.getPassword());
        final String userId = this.userService.createUser(request);
        // The id returned by the service is the one put into the Location, so the header points at
        // the stored user.
        return Response.created(location(userId)).build();
    }

    @PUT
    @Path("{userId}")
    @Secured(UserPermission.USER_WRITE)
    public Response updateUser(@PathParam("userId") String userId, EditUserRequest request) {
        this.userService.editUser(requireId(userId), requirePayload(request));
        return Response.accepted().location(location(userId)).build();
    }

    /**
     * Open to every signed-in user so anyone can change their own password; the current password is required.
     */
    @PUT
    @Path("{userId}/password")
    public Response changePassword(@PathParam("userId") String userId, ChangeUserPasswordRequest request) {
        // The checks run in the order id, body, password strength, so the first problem found is
        // the one reported.
        requireId(userId);
        requirePayload(request);
        requireValidPassword(request.getPassword());
        this.userService.changePassword(userId, request);
        return Response.accepted().location(location(userId)).build();
    }

    @DELETE
    @Path("{userId}")
    @Secured(UserPermission.USER_WRITE)
    public Response deleteUser(@PathParam("userId") String userId) {
        this.userService.deleteUser(requireId(userId));
        return Response.accepted().build();
    }

    /**
     * A missing password is left to the request validation of the service.
     */
    private void requireValidPassword(String password) {
        // Passay's validate returns a RuleResult whose isValid is false as soon as any configured
        // rule fails.
        if (password != null && !this.passwordValidator.validate(new PasswordData(password)).isValid()) {
            throw new InvalidPasswordException();
        }
    }

    /**
     * The URI is built from the class path and the {userId} template of getUser, with scheme and
     * host set to null. For id 42 the path ends in users/42, and build encodes the id into the
     * template.
     */
    private static URI location(String userId) {
        return UriBuilder.fromResource(UserResource.class)
                         .path(UserResource.class, "getUser")
                         .host(null)
                         .scheme(null)
                         .build(userId);
    }

    /**
     * Every endpoint checks the path id under the same name, userId.
     */
    private static String requireId(String userId) {
        return requireParam(userId, "userId");
    }
}
