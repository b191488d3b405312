/*
 * Represents a folder entry in the navigation tree, and can hold child views, which
 * SystemService.getItemsBetween adds while expanding the folders on the way to a target path.
 * Besides self and parent it gets a "children" link to NavigateResource.getItemChildren.
 */
package com.brinorix.sca.scar.server.system.model;

import com.brinorix.sca.scar.server.api.resource.NavigateResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class NavigableFolderView extends NavigableItemView {

    /**
     * Stays null until the first addChild, so getChildren returns null, not an empty collection,
     * for a folder that was never expanded.
     */
    private Collection<NavigableItemView> children;

    /**
     * Same bindings as for files, with itemId taken from this view's id; the extra "children" link
     * lets a client fetch the folder's direct contents.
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
                    bindings = @Binding(name = "itemId", value = "${instance.id}")),
            @InjectLink(
                    rel = "children",
                    resource = NavigateResource.class,
                    method = "getItemChildren",
                    bindings = @Binding(name = "itemId", value = "${instance.id}"))})
    private List<Link> links;

    public NavigableFolderView(String id, String title, String path) {
        super(id, title, path, NavigableItemType.FOLDER);
    }

    public void addChild(NavigableItemView child) {
        // The list is created lazily, so folders that are never expanded do not allocate one.
        if (children == null) {
            this.children = new ArrayList<>();
        }
        children.add(child);
    }

    public Collection<NavigableItemView> getChildren() {
        return children;
    }

    public List<Link> getLinks() {
        return links;
    }
}
