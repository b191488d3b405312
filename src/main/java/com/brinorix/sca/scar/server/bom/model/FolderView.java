/*
 * Presents a folder node of a BOM tree and adds a link to its children, built from the owning BOM
 * id and the folder's own id.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class FolderView extends NodeView {

    /**
     * Excluded from JSON but read by the children link expression, so it must be set for the link
     * to get both path parameters.
     */
    @JsonIgnore
    private final String bomId;

    /**
     * No condition guards this link, so it is attempted whatever bomId and id hold.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "children",
                    resource = BomResource.class,
                    method = "getNodeChildren",
                    bindings = {
                            @Binding(name = "bomId", value = "${instance.bomId}"),
                            @Binding(name = "nodeId", value = "${instance.id}")
                    }
            )
    })
    private List<Link> links;

    public FolderView(String originalId, String id, String name, String bomId) {
        super(originalId, id, name);
        this.bomId = bomId;
    }

    public String getBomId() {
        return bomId;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
