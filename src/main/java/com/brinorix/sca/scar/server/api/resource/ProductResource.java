/*
 * Gives read-only JSON access to the product, project and version hierarchy held by
 * ProductService. The two listing calls take an optional n query parameter, which
 * prepareNameFilter turns into a non-strict NameFilter. Path ids go through requireParam before
 * each service call.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.api.util.ResourceUtils.requireParam;

import com.brinorix.sca.scar.server.bom.model.NameFilter;
import com.brinorix.sca.scar.server.bom.model.ProductView;
import com.brinorix.sca.scar.server.bom.model.ProjectView;
import com.brinorix.sca.scar.server.bom.model.VersionView;
import com.brinorix.sca.scar.server.bom.service.ProductService;
import com.brinorix.sca.util.java.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("products")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ProductResource {
    /**
     * Jersey resource model for this class, built by ResourceUtils.build under the name product.
     */
    public static final Resource DESCRIPTION = build("product", ProductResource.class);

    private final ProductService productService;

    @Inject
    public ProductResource(ProductService productService) {
        this.productService = productService;
    }

    @GET
    public Collection<ProductView> getProducts(@QueryParam("n") @DefaultValue("") String name) {
        // When n is absent, its @DefaultValue applies and prepareNameFilter decides whether the
        // filter gets a name.
        return productService.getProducts(prepareNameFilter(name));
    }

    @GET
    @Path("{productId}")
    public ProductView getProduct(@PathParam("productId") String productId) {
        return productService.getProduct(requireId(productId));
    }

    @GET
    @Path("{productId}/projects")
    public Collection<ProjectView> getProjects(@PathParam("productId") String productId, @QueryParam("n") @DefaultValue("") String name) {
        return productService.getProjects(requireId(productId), prepareNameFilter(name));
    }

    @GET
    @Path("{productId}/projects/{projectId}")
    public ProjectView getProject(@PathParam("productId") String productId, @PathParam("projectId") String projectId) {
        return productService.getProject(requireId(productId), requireParam(projectId, "projectId"));
    }

    @GET
    @Path("{productId}/projects/{projectId}/versions")
    public List<VersionView> getVersions(@PathParam("productId") String productId, @PathParam("projectId") String projectId) {
        // productId is checked but not passed on, so versions are looked up by project id alone.
        requireId(productId);
        return productService.getProjectVersions(requireParam(projectId, "projectId"));
    }

    /**
     * Builds a fresh filter on each call. A name is set only when it passes
     * Predicates.notEmptyString(), and strict is always false. So n=core gives the name core with
     * non-strict matching.
     */
    private NameFilter prepareNameFilter(String name) {
        NameFilter filter = new NameFilter();
        Optional.ofNullable(name).filter(Predicates.notEmptyString()).ifPresent(filter::setName);
        filter.setStrict(false);
        return filter;
    }

    /**
     * Checks the id through requireParam under the name productId and returns requireParam's
     * result.
     */
    private static String requireId(String productId) {
        return requireParam(productId, "productId");
    }
}
