/*
 * Attaches a permission check to JAX-RS resource methods when the application is configured. For
 * each resource method whose annotations include Secured, configure registers an InnerTestedFilter
 * bound to that method's UserPermission. That filter hands the permission to
 * SecurityUtils.checkPermission on each request reaching the method. When the configured
 * connection type is SINGLE_USER, nothing is registered, so no Secured method is checked by this
 * feature.
 */
package com.brinorix.sca.scar.server.api.provider;

import com.brinorix.sca.scar.server.api.util.SecurityUtils;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.util.Guards;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.server.model.AnnotatedMethod;

/**
 * Helper to check a user rights on a resource
 */
public class SecuredDynamicFeature implements DynamicFeature {

    private final ScarServerProperties scarServerProperties;

    /**
     * Constructor
     * @param scarServerProperties scar server properties
     */
    public SecuredDynamicFeature(ScarServerProperties scarServerProperties) {
        // Guards.notNull is given IllegalStateException::new as the exception to raise for a
        // missing properties object.
        this.scarServerProperties = Guards.notNull(scarServerProperties, IllegalStateException::new);
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // The connection type is read here, once per resource method while the application is
        // configured, not on each request.
        if(ApplicationConnectionType.SINGLE_USER.equals(scarServerProperties.getConnectionType())) {
            return;
        }
        // Only the method's annotations are looked up; a Secured placed on the resource class is
        // not read by this feature.
        final AnnotatedMethod method = new AnnotatedMethod(resourceInfo.getResourceMethod());

        final Secured secured = method.getAnnotation(Secured.class);
        if(secured != null) {
            context.register(new InnerTestedFilter(secured.value()));
        }
    }

    /**
     * 2000 equals the JAX-RS Priorities.AUTHORIZATION value, which orders this filter among the
     * other request filters.
     */
    @Priority(2000)
    private static class InnerTestedFilter implements ContainerRequestFilter {
        private final UserPermission permission;

        public InnerTestedFilter(UserPermission permission) {
            this.permission = permission;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) throws IOException {
            SecurityUtils.checkPermission(permission);
        }
    }


}
