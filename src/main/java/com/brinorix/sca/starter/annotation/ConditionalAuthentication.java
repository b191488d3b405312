/*
 * Meta-annotation that loads an annotated configuration class or bean method only when the
 * property sca.authentication.enabled equals "true"; an absent property or any other value leaves
 * it out.
 */
package com.brinorix.sca.starter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@ConditionalOnProperty(
        prefix = "sca.authentication",
        name = "enabled",
        havingValue = "true"
)
public @interface ConditionalAuthentication {
}
