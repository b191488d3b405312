package com.brinorix.sca.scar.server.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Link;

/**
 * The list of API resources, one link (rel = resource name, href = path) per resource.
 */
public class ResourcesBindingView {

    /**
     * Keeps insertion order and does not check for duplicates. getResources returns this same
     * list.
     */
    private final List<Link> resources = new ArrayList<>();

    public void add(Link link) {
        resources.add(link);
    }

    public List<Link> getResources() {
        return resources;
    }
}
