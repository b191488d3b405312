/*
 * Exposes the application's setup and lifecycle endpoints: linking a new or existing SAM account
 * during initialization, reading and resetting the link, changing the connection type, reading the
 * configuration and shutting the server down. Link and reset handlers pass a payload through
 * SamAccountService and then ApplicationService in an Optional chain. They answer 201 Created
 * pointing at this resource, or 400 when a step yields null. ServerStateFilter uses DESCRIPTION to
 * decide which of these calls are allowed before and after initialization.
 */
package com.brinorix.sca.scar.server.api.resource;

import com.brinorix.sca.scar.server.api.handler.DisconnectBroadcaster;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.api.util.ResourceUtils;
import com.brinorix.sca.scar.server.application.configuration.MutableProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.exception.MultiUserModeProhibitedException;
import com.brinorix.sca.scar.server.application.model.request.AbstractLinkSamAccountRequest;
import com.brinorix.sca.scar.server.application.model.request.LinkExistingSamAccountRequest;
import com.brinorix.sca.scar.server.application.model.request.LinkNewSamAccountRequest;
import com.brinorix.sca.scar.server.application.model.request.UpdateAuthenticationModeRequest;
import com.brinorix.sca.scar.server.application.model.response.ServerConfigurationResponse;
import com.brinorix.sca.scar.server.application.service.ApplicationService;
import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.sam.model.request.SamResetLinkRequest;
import com.brinorix.sca.scar.server.sam.model.request.SamSignUpRequest;
import com.brinorix.sca.scar.server.sam.model.response.SamLinkStateResponse;
import com.brinorix.sca.scar.server.sam.service.SamAccountService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.util.BeanValidatorUtil;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.EnumUtils;
import org.glassfish.jersey.server.model.Resource;
import org.jetbrains.annotations.NotNull;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

/**
 * REST resource that handle application/initialization requests
 */
@Singleton
@Path("application")
@Produces(MediaType.APPLICATION_JSON)
public class ApplicationResource implements AbstractLinkSamAccountRequest.LinkSamAccountRequestVisitor {

    /**
     * Resource model built from this class; its path is the prefix that ServerStateFilter matches
     * against.
     */
    public static final Resource DESCRIPTION = ResourceUtils.build("application", ApplicationResource.class);

    private final ApplicationContext context;
    private final DisconnectBroadcaster disconnectBroadcaster;
    private final SamAccountService samAccountService;
    private final ApplicationService applicationService;

    /**
     * Constructor
     * @param context Spring application context
     * @param disconnectBroadcaster disconnect broadcaster
     * @param samAccountService SAM account service
     * @param applicationService application service
     */
    @Inject
    public ApplicationResource(ApplicationContext context, DisconnectBroadcaster disconnectBroadcaster, SamAccountService samAccountService, ApplicationService applicationService) {
        this.context = context;
        this.disconnectBroadcaster = disconnectBroadcaster;
        this.samAccountService = samAccountService;
        this.applicationService = applicationService;
    }

    /**
     * Initialize Skyline AIP AR
     *
     * @param request body of the request
     * @return a successful response
     */
    @POST
    @Path("initialize")
    public Response initialize(AbstractLinkSamAccountRequest request) {
        // Hands this resource to the request as its LinkSamAccountRequestVisitor; the request's
        // linkSamAccount decides which of the visitor methods below produces the response.
        return request.linkSamAccount(this);
    }

    @Override
    public Response linkNewSamAccount(LinkNewSamAccountRequest request) {

        // A null from any step empties the Optional and turns the response into 400, while
        // requirePayload's result goes into Optional.of, which throws on null. The request's own
        // password is passed to createAndSaveConfiguration along with the newly linked account.
        return Optional.of(ResourceUtils.requirePayload(request))
                .map(ApplicationResource::toSamSignUpRequest)
                .map(samAccountService::linkNewAccount)
                .map(samAccount -> applicationService.createAndSaveConfiguration(samAccount, request.getPassword()))
                .map(this::successfullyLinked)
                .orElseGet(() -> Response.status(Response.Status.BAD_REQUEST).build());

    }

    @NotNull
    private static SamSignUpRequest toSamSignUpRequest(@NotNull LinkNewSamAccountRequest request) {
        return SamSignUpRequest.builder()
                .firstName(request.getFirstName())
                .lastName(request.getLastName())
                .email(request.getEmail())
                .password(request.getPassword())
                .build();
    }

    @Override
    public Response linkExistingSamAccount(LinkExistingSamAccountRequest request) {

        // Same chain as linkNewSamAccount, but the account is found by email and password instead
        // of being created.
        return Optional.of(ResourceUtils.requirePayload(request))
                .map(req -> samAccountService.linkExistingSamAccount(req.getEmail(), req.getPassword()))
                .map(cred -> applicationService.createAndSaveConfiguration(cred, request.getPassword()))
                .map(this::successfullyLinked)
                .orElseGet(() -> Response.status(Response.Status.BAD_REQUEST).build());

    }

    /**
     * The saved configuration is not used; the reply is 201 Created with a Location of this
     * resource's path, application.
     */
    private Response successfullyLinked(final MutableProperties config) {
        return Response.created(buildLocation()).build();
    }

    @GET
    @Path("sam-link")
    public Response getLinkedSamAccount() {
        // Optional.of throws if getLinkState returns null. The link status enum name is
        // lower-cased for the response, so a constant A_B becomes a_b.
        return Optional.of(samAccountService.getLinkState())
                .map(linkState -> new SamLinkStateResponse(linkState.getLinkStatus().name().toLowerCase(), linkState.getSamAccount()))
                .map(resp -> Response.ok(resp).build())
                .orElseGet(() -> Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
    }

    @PUT
    @Path("linked-account/reset")
    public Response resetLinkedSamAccount(SamResetLinkRequest request) {
        // Resets the account with the request's password, then saves the updated configuration,
        // and replies 201 Created like the link calls; a null from either service step gives 400.
        return Optional.of(ResourceUtils.requirePayload(request))
                .map(req -> samAccountService.resetSamAccount(request.getPassword()))
                .map(applicationService::updateConfiguration)
                .map(this::successfullyLinked)
                .orElseGet(() -> Response.status(Response.Status.BAD_REQUEST).build());
    }

    @PUT
    @Path("connection-type")
    @Secured(UserPermission.USER_WRITE)
    public Response updateConnectionType(UpdateAuthenticationModeRequest request) {
        BeanValidatorUtil.validate(ResourceUtils.requirePayload(request));
        // The text is upper-cased and hyphens become underscores before the enum lookup, so x-y is
        // looked up as X_Y; EnumUtils.getEnum returns null when no constant has that name.
        final ApplicationConnectionType connectionType = EnumUtils.getEnum(ApplicationConnectionType.class, request.getConnectionType().toUpperCase().replace('-', '_'));
        // Runs for every requested type, after validation and before anything is updated, so a
        // refused account leaves the mode unchanged.
        this.checkMultiUserModesAreAllowed();
        this.applicationService.updateAuthenticationMode(connectionType, request.getMetadataUrl());
        // 202 Accepted, with Location set to this resource.
        return Response.accepted().location(buildLocation()).build();
    }

    /**
     * Passes only when the linked account's SBOM configuration has maxUsers above zero; a missing
     * account, configuration or maxUsers, or a value of 0, throws
     * MultiUserModeProhibitedException. Example: maxUsers 5 passes, 0 throws. Optional.of throws
     * if SamLinkContext.get returns null.
     */
    private void checkMultiUserModesAreAllowed() {
        Optional.of(SamLinkContext.get())
                .map(SamLinkState::getSamAccount)
                .map(SamAccount::getSbomConfiguration)
                .map(SBomConfiguration::getMaxUsers)
                .filter(maxUsers -> maxUsers.intValue() > 0)
                .orElseThrow(MultiUserModeProhibitedException::new);
    }

    @GET
    @Path("configuration")
    public ServerConfigurationResponse getConfiguration() {
        return this.applicationService.getConfiguration();
    }

    /**
     * Close AIP AR
     */
    @DELETE
    @Secured(UserPermission.USER_WRITE)
    public void close() {
        // Clients are notified first, while the Spring context holding the broadcaster is still
        // open.
        this.disconnectBroadcaster.notifyDisconnect();
        // SpringApplication.exit closes the context and returns the code from the generator, here
        // 0; it does not call System.exit itself.
        SpringApplication.exit(context, () -> 0);
    }

    /**
     * UriBuilder.fromResource takes the class-level Path, so the built URI is application.
     */
    private static URI buildLocation() {
        return UriBuilder.fromResource(ApplicationResource.class).build();
    }
}
