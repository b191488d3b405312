/*
 * Declares a class-level Bean Validation constraint and its validator. The validator reads the
 * conditional property and the required properties by name through Spring's BeanWrapper. It
 * compares the condition after normalizing case and dashes. Only when the condition matches does
 * it check each required property. It reports every missing one separately, so one object can
 * yield several violations.
 */
package com.brinorix.sca.scar.server.core.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Class-level constraint: when the value of {@link #conditionalProperty()} is one of {@link #values()},
 * every property of {@link #requiredProperties()} must be set (not null, not blank).
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ConditionalValidation.Validator.class)
public @interface ConditionalValidation {

    String message() default "must not be blank";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String conditionalProperty();

    String[] values();

    String[] requiredProperties();

    class Validator implements ConstraintValidator<ConditionalValidation, Object> {

        /**
         * Set by initialize before any isValid call; gives isValid the property names and values
         * declared on the validated class.
         */
        private ConditionalValidation annotation;

        @Override
        public void initialize(ConditionalValidation annotation) {
            this.annotation = annotation;
        }

        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context) {
            // A null object passes here, so rejecting null is left to other constraints such as
            // NotNull.
            if (value == null) {
                return true;
            }
            final BeanWrapperImpl bean = new BeanWrapperImpl(value);
            // A property name that the bean cannot read makes BeanWrapper throw, rather than
            // failing validation.
            final Object condition = bean.getPropertyValue(annotation.conditionalProperty());
            // Non-string conditions are compared through String.valueOf. For example, Boolean true
            // gives "true", which matches a values() entry "TRUE" after normalizing.
            if (condition == null || Arrays.stream(annotation.values()).map(ConditionalValidation.Validator::normalize)
                    .noneMatch(normalize(String.valueOf(condition))::equals)) {
                return true;
            }
            boolean valid = true;
            // Done only once the condition matches. The generic class-level violation is
            // suppressed in favour of one violation per missing property.
            context.disableDefaultConstraintViolation();
            for (String property : annotation.requiredProperties()) {
                final Object required = bean.getPropertyValue(property);
                // A non-text value fails only when null, while text fails when empty or whitespace
                // such as "  ".
                if (required == null || (required instanceof CharSequence && required.toString().isBlank())) {
                    valid = false;
                    context.buildConstraintViolationWithTemplate(annotation.message())
                            .addPropertyNode(property)
                            .addConstraintViolation();
                }
            }
            return valid;
        }

        // Case and '-'/'_' are ignored, so "saml-user" matches the enum-style "SAML_USER" too.
        private static String normalize(String value) {
            return Objects.toString(value, "").replace('-', '_').toLowerCase(Locale.ROOT);
        }
    }
}
