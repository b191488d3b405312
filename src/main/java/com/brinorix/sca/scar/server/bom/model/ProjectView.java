/*
 * Presents a project and picks its links by whether it is known under a product. When productId is
 * set, the self and versions links go to the product-scoped routes of ProductResource; when it is
 * null they go to ProjectResource. The product id comes in only through setProductId after
 * construction and never appears in the JSON. Callers must therefore set it before the view is
 * returned if the product-scoped links are to appear.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.ProductResource;
import com.brinorix.sca.scar.server.api.resource.ProjectResource;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class ProjectView extends NamedView {

    /**
     * Excluded from JSON on both the field and its setter; a null value selects the standalone
     * project routes.
     */
    @JsonIgnore
    private String productId;

    /**
     * Each self and versions pair has opposite productId conditions, so at most one link of each
     * pair is emitted. productId "p1" with id "x" yields ProductResource links with both
     * parameters, and productId null with id "x" yields ProjectResource links with only projectId.
     * A null id yields no links at all, lastBomBuildConfiguration included.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "self",
                    resource = ProductResource.class,
                    method = "getProject",
                    condition = "${instance.productId != null && instance.id != null}",
                    bindings = {
                            @Binding(name = "productId", value = "${instance.productId}"),
                            @Binding(name = "projectId", value = "${instance.id}")
                    }
            ),
            @InjectLink(
                    rel = "self",
                    resource = ProjectResource.class,
                    method = "getProject",
                    condition = "${instance.productId == null && instance.id != null}",
                    bindings = {
                            @Binding(name = "projectId", value = "${instance.id}")
                    }
            ),
            @InjectLink(
                    rel = "lastBomBuildConfiguration",
                    resource = ProjectResource.class,
                    method = "getLastBomBuildConfiguration",
                    condition = "${instance.id!=null}",
                    bindings = @Binding(name = "projectId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "versions",
                    resource = ProductResource.class,
                    method = "getVersions",
                    condition = "${instance.productId!=null  && instance.id!=null}",
                    bindings = {
                            @Binding(name = "productId", value = "${instance.productId}"),
                            @Binding(name = "projectId", value = "${instance.id}")
                    }
            ),
            @InjectLink(
                    rel = "versions",
                    resource = ProjectResource.class,
                    method = "getVersions",
                    condition = "${instance.productId==null  && instance.id!=null}",
                    bindings = @Binding(name = "projectId", value = "${instance.id}")
            )
    })
    private List<Link> links;


    /**
     * Leaves both ids null, so none of the links are produced.
     */
    public ProjectView(String name) {
        this(null, null, name);
    }

    public ProjectView(String originalId, String id, String name) {
        super(originalId, id, name);
    }

    @JsonIgnore
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getProductId() {
        return productId;
    }

    public List<Link> getLinks() {
        return links;
    }
}
