/*
 * Validates any annotated bean with one shared default validator and turns the violations into a
 * single exception.
 */
package com.brinorix.sca.scar.server.util;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Runs Bean Validation on an object.
 */
public final class BeanValidatorUtil {

    /**
     * Built once when the class loads and reused; the default factory's validators are
     * thread-safe, so concurrent calls can share it.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private BeanValidatorUtil() {
        // Blocks instantiation, even through reflection.
        throw new AssertionError();
    }

    /**
     * @throws ConstraintViolationException listing every violation, if any
     */
    public static void validate(Object object) {
        final Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(object);
        // An empty set means every constraint held, and the method returns normally.
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
