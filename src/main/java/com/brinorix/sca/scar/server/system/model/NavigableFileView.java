/*
 * Represents a file entry in the navigation tree: the common id, title and path with type FILE,
 * plus hypermedia links that Jersey declarative linking fills in when the view is written to a
 * response.
 */
package com.brinorix.sca.scar.server.system.model;

import com.brinorix.sca.scar.server.api.resource.NavigateResource;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class NavigableFileView extends NavigableItemView {

    /**
     * "self" and "parent" target NavigateResource.getItem and getItemParent, each with itemId
     * bound to this view's id, which is the encoded path; there is no setter because Jersey
     * injects the list reflectively.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "self",
                    resource = NavigateResource.class,
                    method = "getItem",
                    bindings = @Binding(name = "itemId", value = "${instance.id}")),
            @InjectLink(
                    rel = "parent",
                    resource = NavigateResource.class,
                    method = "getItemParent",
                    bindings = @Binding(name = "itemId", value = "${instance.id}"))})
    private List<Link> links;

    public NavigableFileView(String id, String title, String path) {
        super(id, title, path, NavigableItemType.FILE);
    }

    public List<Link> getLinks() {
        return links;
    }
}
