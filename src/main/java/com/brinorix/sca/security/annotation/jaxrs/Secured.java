package com.brinorix.sca.security.annotation.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * JAX-RS name binding: the token providers only filter the resources (class or method) carrying it.
 */
@NameBinding
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Secured {

    /**
     * User types allowed on the resource; empty allows every type.
     */
    String[] type() default {};

    /**
     * Replace the token principal by the user principal read from the token.
     */
    boolean usePrincipal() default false;
}
