/*
 * Builds a view listing every resource registered in the Jersey ResourceConfig, each one converted
 * by ApiViews.fromResource under the configured application path.
 */
package com.brinorix.sca.scar.server.api.service;

import com.brinorix.sca.scar.server.api.model.ApiViews;
import com.brinorix.sca.scar.server.api.model.ResourcesBindingView;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.autoconfigure.jersey.JerseyProperties;

/**
 * Class present API documentation
 */
@Deprecated
public class ResourcesBinding {

    private final JerseyProperties jerseyProperties;

    private final ResourceConfig resourceConfig;

    public ResourcesBinding(final JerseyProperties jerseyProperties,
                            final ResourceConfig resourceConfig) {
        this.jerseyProperties = jerseyProperties;
        this.resourceConfig = resourceConfig;
    }

    /**
     * Builds a new view on each call and adds the converted resources in the order getResources
     * returns them. With no registered resources, the view comes back empty.
     */
    public ResourcesBindingView resourcesBinding() {
        final ResourcesBindingView bindingResource = new ResourcesBindingView();
        resourceConfig.getResources()
                .stream()
                .map(r -> ApiViews.fromResource(jerseyProperties.getApplicationPath(), r))
                .forEach(bindingResource::add);
        return bindingResource;
    }
}
