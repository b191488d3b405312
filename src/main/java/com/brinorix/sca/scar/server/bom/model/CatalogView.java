/*
 * Presents a catalog as a view with an id pair and a license policy, plus links that Jersey fills
 * into the links field when the view is returned. The catalog's own id is passed as the bomId of
 * the BOM resource routes, so components, categories and nodes are reached through the same
 * endpoints as a BOM's.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.api.resource.CatalogResource;
import com.brinorix.sca.scar.server.core.model.View;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class CatalogView extends View {

    /**
     * Only set by the constructor; there is no setter.
     */
    private final LightLicensePolicyView licensePolicy;

    /**
     * None of these links has a condition, unlike those in BomView, so they are not suppressed
     * when the id is null; the self link is declared with no bindings.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "self",
                    resource = CatalogResource.class,
                    method = "getCatalog"
            ),
            @InjectLink(
                    rel = "components",
                    resource = BomResource.class,
				    method = "getComponents",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "categories",
                    resource = BomResource.class,
				    method = "getCategories",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            ),
            @InjectLink(
                    rel = "nodes",
                    resource = BomResource.class,
                    method = "getRootNode",
                    bindings = @Binding(name = "bomId", value = "${instance.id}")
            )
    })
    private List<Link> links;

    public CatalogView(String originalId,
                       String id,
                       LightLicensePolicyView licensePolicy) {
        super(originalId, id);
        this.licensePolicy = licensePolicy;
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
