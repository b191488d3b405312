/*
 * Exposes license policies as JSON under the policies path, turning each HTTP call into one
 * LicensePolicyService call. Path ids go through requireParam and bodies through requirePayload
 * before the service sees them. @Secured asks for LICENSE_READ on reads and LICENSE_WRITE on
 * writes. Create and both edit calls answer with a Location header built by the shared created and
 * accepted helpers, so it follows getLicensePolicy's path template.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.core.model.View;
import com.brinorix.sca.scar.server.license.model.LicensePolicyView;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;
import com.brinorix.sca.scar.server.license.model.request.ChangeDefaultPolicyRequest;
import com.brinorix.sca.scar.server.license.model.request.PatchPolicyLinkRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyEditRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyRemoveLicenseRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyUpdateLicenseRequest;
import com.brinorix.sca.scar.server.license.service.LicensePolicyService;
import com.brinorix.sca.scar.server.user.domain.UserPermission;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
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
@Path("policies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LicensePolicyResource {
    /**
     * Jersey resource model for this class, built by ResourceUtils.build under the name
     * licensePolicy.
     */
    public static final Resource DESCRIPTION = build("licensePolicy", LicensePolicyResource.class);

    private final LicensePolicyService licensePolicyService;

    @Inject
    public LicensePolicyResource(LicensePolicyService licensePolicyService) {
        this.licensePolicyService = licensePolicyService;
    }

    @GET
    @Secured(UserPermission.LICENSE_READ)
    public Collection<LightLicensePolicyView> getLicensePolicies() {
        return this.licensePolicyService.getPolicies();
    }

    @GET
    @Path("{licensePolicyId}")
    @Secured(UserPermission.LICENSE_READ)
    public LicensePolicyView getLicensePolicy(@PathParam("licensePolicyId") String licensePolicyId) {
        return this.licensePolicyService.getPolicy(requireId(licensePolicyId));
    }

    @POST
    @Secured(UserPermission.LICENSE_WRITE)
    public Response createPolicy(PolicyCreateRequest request) {
        // requirePayload runs before the service call. The returned view's id fills the
        // {licensePolicyId} template in the 201 Location header.
        return created(this.licensePolicyService.createPolicy(requirePayload(request)));
    }

    @PUT
    @Path("{licensePolicyId}")
    @Secured(UserPermission.LICENSE_WRITE)
    public Response updateLicensePolicy(@PathParam("licensePolicyId") String licensePolicyId, PolicyEditRequest request) {
        this.licensePolicyService.editPolicy(requireId(licensePolicyId), requirePayload(request));
        // The Location uses the path id exactly as received, the same value that requireId
        // checked.
        return accepted(licensePolicyId);
    }

    @PATCH
    @Path("{licensePolicyId}")
    @Secured(UserPermission.LICENSE_WRITE)
    public Response updatePolicyLicense(@PathParam("licensePolicyId") String licensePolicyId, PatchPolicyLinkRequest request) {
        requireId(licensePolicyId);
        requirePayload(request);
        // Both parts of the PATCH body are optional and independent. A body with neither part
        // changes nothing, yet it still answers 202 with a Location.
        final Optional<PolicyRemoveLicenseRequest> removeRequest = Optional.ofNullable(request.getPolicyRemoveLicenseRequest());
        // Removal runs before add-or-update. So when both parts name the same license, the update
        // sees the policy as it is after the removal.
        removeRequest.ifPresent(req -> this.licensePolicyService.removeLicense(licensePolicyId, req));
        final Optional<PolicyUpdateLicenseRequest> updateRequest = Optional.ofNullable(request.getPolicyUpdateLicenseRequest());
        updateRequest.ifPresent(req -> this.licensePolicyService.addOrUpdateLicense(licensePolicyId, req));
        return accepted(licensePolicyId);
    }

    @DELETE
    @Path("{licensePolicyId}")
    @Secured(UserPermission.LICENSE_WRITE)
    public Response deleteLicensePolicy(@PathParam("licensePolicyId") String licensePolicyId) {
        this.licensePolicyService.deletePolicy(requireId(licensePolicyId));
        // Unlike the two edit calls, this 202 carries no Location header.
        return Response.accepted().build();
    }

    /**
     * JAX-RS prefers the literal default segment over the {licensePolicyId} template, so GET
     * policies/default reaches this method and not getLicensePolicy.
     */
    @GET
    @Path("default")
    public LightLicensePolicyView getDefaultLicensePolicy() {
        return this.licensePolicyService.getDefaultPolicy();
    }

    @PATCH
    @Path("default")
    @Secured(UserPermission.LICENSE_WRITE)
    public Response updateDefaultLicensePolicy(ChangeDefaultPolicyRequest request) {
        requirePayload(request);
        // The new id goes to the service as read from the body, without the requireParam check
        // that path ids get.
        licensePolicyService.setDefaultPolicy(request.getNewDefaultId());
        // The Location points at getDefaultLicensePolicy, the policies/default path, not at the
        // chosen policy's own id.
        return Response.accepted()
                       .location(UriBuilder.fromResource(LicensePolicyResource.class)
                                           .path(LicensePolicyResource.class, "getDefaultLicensePolicy")
                                           .host(null)
                                           .scheme(null)
                                           .build())
                       .build();
    }

    /**
     * Builds a 201 with the view as body and a Location taken from getLicensePolicy's template.
     * Host and scheme are cleared, so the URI is relative, and JAX-RS resolves it against the
     * application base URI. For id 42 the path ends in policies/42.
     */
    private static Response created(View view) {
        return Response.created(UriBuilder.fromResource(LicensePolicyResource.class)
                                          .path(LicensePolicyResource.class, "getLicensePolicy")
                                          .host(null)
                                          .scheme(null)
                                          .build(view.getId()))
                       .entity(view)
                       .build();
    }

    /**
     * Builds the same relative Location as created, but for a 202 with no body. Both PUT and PATCH
     * use it.
     */
    private static Response accepted(String id) {
        return Response.accepted()
                       .location(UriBuilder.fromResource(LicensePolicyResource.class)
                                           .path(LicensePolicyResource.class, "getLicensePolicy")
                                           .host(null)
                                           .scheme(null)
                                           .build(id))
                       .build();
    }

    /**
     * Checks the id through requireParam under the name licensePolicyId and returns requireParam's
     * result.
     */
    private static String requireId(String licensePolicyId) {
        return requireParam(licensePolicyId, "licensePolicyId");
    }

}
