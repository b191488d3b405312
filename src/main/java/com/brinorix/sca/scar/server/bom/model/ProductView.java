/*
 * Presents a product by name and ids, with a single projects link that Jersey fills in only when
 * the id is known.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.ProductResource;
import com.brinorix.sca.scar.server.core.model.NamedView;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class ProductView extends NamedView {

    /**
     * The n template parameter is bound to null explicitly. A product built with the name-only
     * constructor has a null id, so it gets no projects link.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "projects",
                    resource = ProductResource.class,
                    method = "getProjects",
                    condition = "${instance.id != null}",
                    bindings = {
                            @Binding(name = "productId", value = "${instance.id}"),
                            @Binding(name = "n", value = "${null}")
                    }
            )
    })
    private List<Link> links;


    public ProductView(String name) {
        this(null, null, name);
    }

    public ProductView(String originalId, String id, String name) {
        super(originalId, id, name);
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<Link> getLinks() {
        return links;
    }
}
