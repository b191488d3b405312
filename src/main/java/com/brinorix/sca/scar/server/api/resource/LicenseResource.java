/*
 * Serves license records as JSON under the licenses path, handing each call to LicenseService.
 * Listing, single reads, categories and properties need LICENSE_READ; create, edit and delete need
 * LICENSE_WRITE. Path ids go through requireParam and bodies through requirePayload first. Create
 * answers 201 with a relative Location built from getLicense's path template.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requirePayload;
import static com.brinorix.sca.scar.server.user.domain.UserPermission.LICENSE_READ;
import static com.brinorix.sca.scar.server.user.domain.UserPermission.LICENSE_WRITE;

import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.scar.server.license.model.LicenseCategoryView;
import com.brinorix.sca.scar.server.license.model.LicensePropertyView;
import com.brinorix.sca.scar.server.license.model.LicenseView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.license.model.request.LicenseCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.LicenseEditRequest;
import com.brinorix.sca.scar.server.license.service.LicenseService;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("licenses")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LicenseResource {
    /**
     * Jersey resource model for this class, built by ResourceUtils.build under the name license.
     */
    public static final Resource DESCRIPTION = build("license", LicenseResource.class);

    private final LicenseService licenseService;

    @Inject
    public LicenseResource(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GET
    @Secured(LICENSE_READ)
    public Collection<? extends LightLicenseView> getLicenses(@QueryParam("withDetails") @DefaultValue("false") boolean withDetails, @BeanParam GetRequest paginationRequest) {
        // A null bean parameter falls back to a fresh GetRequest, so the service always receives a
        // request object to page with.
        GetRequest req = Optional.ofNullable(paginationRequest).orElse(new GetRequest());
        // withDetails defaults to false, so a plain GET uses getLicenses. With ?withDetails=true
        // the detailed variant runs, which is why the return type is the wildcard Collection<?
        // extends LightLicenseView>.
        return withDetails ? licenseService.getLicensesWithDetails(req) : licenseService.getLicenses(req);
    }

    /**
     * The literal count segment matches ahead of the {licenseId} template, so GET licenses/count
     * reaches this method. The body is the service's Long.
     */
    @GET
    @Path("/count")
    public Long countLicenses() {
        return licenseService.countLicenses();
    }

    @GET
    @Path("{licenseId}")
    @Secured(LICENSE_READ)
    public LicenseView getLicense(@PathParam("licenseId") String licenseId) {
        return licenseService.getLicense(requireId(licenseId));
    }

    @POST
    @Secured(LICENSE_WRITE)
    public Response createLicense(LicenseCreateRequest request) {
        LightLicenseView view = licenseService.createLicense(requirePayload(request));
        // Host and scheme are cleared, so the Location is relative. The new view's id fills
        // {licenseId}; for example, id 7 gives a path ending in licenses/7.
        return Response.created(UriBuilder.fromResource(LicenseResource.class)
                                          .path(LicenseResource.class, "getLicense")
                                          .host(null)
                                          .scheme(null)
                                          .build(view.getId()))
                       .entity(view).build();
    }


    @PUT
    @Path("{licenseId}")
    @Secured(LICENSE_WRITE)
    public Response updateLicense(@PathParam("licenseId") String licenseId, LicenseEditRequest request) {
        licenseService.editLicense(requireId(licenseId), requirePayload(request));
        // The edit answers 202 with no Location and no body.
        return Response.accepted().build();
    }

    @DELETE
    @Path("{licenseId}")
    @Secured(LICENSE_WRITE)
    public Response deleteLicense(@PathParam("licenseId") String licenseId) {
        licenseService.deleteLicense(requireId(licenseId));
        return Response.accepted().build();
    }

    /**
     * categories and properties are literal segments, so on GET they match ahead of the
     * {licenseId} template.
     */
    @GET
    @Path("/categories")
    @Secured(LICENSE_READ)
    public Collection<LicenseCategoryView> getCategories() {
        return licenseService.getLicenseCategories();
    }

    @GET
    @Path("/properties")
    @Secured(LICENSE_READ)
    public Collection<LicensePropertyView> getProperties() {
        return licenseService.getLicenseProperties();
    }

    /**
     * Checks the id through requireParam under the name licenseId and returns requireParam's
     * result.
     */
    private static String requireId(String licenseId) {
        return requireParam(licenseId, "licenseId");
    }
}
