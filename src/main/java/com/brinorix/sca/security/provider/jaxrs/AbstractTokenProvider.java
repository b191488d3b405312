/*
 * Base for the JAX-RS request filters, giving them one shared way to find the @Secured annotation
 * that applies to the matched resource. Subclasses call getSecuredAnnotation with their injected
 * ResourceInfo from inside filter.
 */
package com.brinorix.sca.security.provider.jaxrs;

import com.brinorix.sca.security.annotation.jaxrs.Secured;
import com.brinorix.sca.util.java.Suppliers;

import java.lang.reflect.Method;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;

public abstract class AbstractTokenProvider implements ContainerRequestFilter {
    
    protected Secured getSecuredAnnotation(ResourceInfo resourceInfo) {
        
        // the method annotation wins, otherwise the resource class one is used
        return Optional.ofNullable(resourceInfo)
                .map(ResourceInfo::getResourceMethod)
                .flatMap(AbstractTokenProvider::annotation)
                .orElseGet(Suppliers.forwardThrowable(() ->
                        Optional.ofNullable(resourceInfo)
                                .map(ResourceInfo::getResourceClass)
                                .flatMap(AbstractTokenProvider::annotation)
                                .orElseThrow(IllegalStateException::new)));
    }


    /**
     * getDeclaredAnnotation returns null when the annotation is absent, and map turns that into an
     * empty Optional; annotations inherited by a class are not seen.
     */
    private static Optional<Secured> annotation(Method method) {

        return Optional.of(method)
                .map(m -> m.getDeclaredAnnotation(Secured.class));
    }

    private static Optional<Secured> annotation(Class<?> clazz) {

        return Optional.of(clazz)
                .map(c -> c.getDeclaredAnnotation(Secured.class));
    }
}
