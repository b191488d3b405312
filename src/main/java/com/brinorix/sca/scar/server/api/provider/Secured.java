/*
 * Runtime-retained marker naming the UserPermission a resource needs; SecuredDynamicFeature reads
 * it from resource methods when it registers permission filters.
 */
package com.brinorix.sca.scar.server.api.provider;

import com.brinorix.sca.scar.server.user.domain.UserPermission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface to use to check a user's permission.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Secured {

    UserPermission value();

}
