/*
 * Presents a single BOM to REST clients, with its product, project and version views and its
 * license policy. It also declares the hypermedia links that Jersey's declarative linking fills
 * into the links field when the object is written in a response. Most links are keyed by the BOM's
 * own id and are dropped when that id is null, while the product and project links depend on the
 * nested views' ids. The three constructors cover a BOM known only by ids, a BOM described only by
 * its product, project and version, and the full set of fields.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.api.resource.ProductResource;
import com.brinorix.sca.scar.server.core.model.View;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class BomView extends View {

    private Long created;
    private Long updated;
    private Integer step;
    private ProductView product;
    private ProjectView project;
    private VersionView version;
    /**
     * Final with no setter, so it can only be supplied through the full constructor; the two
     * shorter constructors leave it null.
     */
    private final LightLicensePolicyView licensePolicy;

    /**
     * Each condition is evaluated against this instance, and when it is false the link is left out
     * instead of being built with a null path parameter. The project link sits under
     * ProductResource, so it needs both the product id and the project id: product id "p1" with a
     * null project id yields a product link but no project link.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "self",
                    resource = BomResource.class,
                    method = "getBom",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "product",
                    resource = ProductResource.class,
                    method = "getProduct",
                    condition = "${instance.product.id!=null}",
					bindings = @Binding(name = "productId", value = "${instance.product.id}")
            ),
            @InjectLink(
                    rel = "project",
                    resource = ProductResource.class,
                    method = "getProject",
                    condition = "${instance.product.id!=null && instance.project.id!=null}",
					bindings = {@Binding(name = "productId", value = "${instance.product.id}"),
                            @Binding(name = "projectId", value = "${instance.project.id}")}
            ),
            @InjectLink(
                    rel = "components",
                    resource = BomResource.class,
                    method = "getComponents",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "categories",
                    resource = BomResource.class,
                    method = "getCategories",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "nodes",
                    resource = BomResource.class,
                    method = "getRootNode",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "kpis",
                    resource = BomResource.class,
                    method = "getKpis",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            )
    })
    private List<Link> links;

    /**
     * Starts a BOM with updated and step set to 0 instead of null, and with no product, project,
     * version or license policy; with a non-null id all five BOM-keyed links are produced.
     */
    public BomView(String originalId, String id, Long created) {
        this(originalId, id, created, 0L, 0, null, null, null, null);
    }

    /**
     * Leaves both ids null, so every link that needs the BOM id is suppressed and only the product
     * and project links can appear, depending on the nested views' ids.
     */
    public BomView(ProductView product, ProjectView project, VersionView version) {
        this(null, null, null, null, null, product, project, version, null);
    }

    public BomView(String originalId,
                   String id,
                   Long created,
                   Long updated,
                   Integer step,
                   ProductView product,
                   ProjectView project,
                   VersionView version,
                   LightLicensePolicyView licensePolicy) {

        // The base View receives both identifiers; the remaining fields are stored as given, with
        // no null checks.
        super(originalId, id);
        this.created = created;
        this.updated = updated;
        this.step = step;
        this.product = product;
        this.project = project;
        this.version = version;
        this.licensePolicy = licensePolicy;

    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public ProductView getProduct() {
        return product;
    }

    public void setProduct(ProductView product) {
        this.product = product;
    }

    public ProjectView getProject() {
        return project;
    }

    public void setProject(ProjectView project) {
        this.project = project;
    }

    public VersionView getVersion() {
        return version;
    }

    public void setVersion(VersionView version) {
        this.version = version;
    }

    public LightLicensePolicyView getLicensePolicy() {
        return licensePolicy;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

}
