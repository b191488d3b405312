package com.brinorix.sca.util.java;

import java.util.Optional;

public class Args {

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private Args() {
        throw new AssertionError();
    }

    /**
     * Check that an object is not null and return it.
     *
     * @param object to check
     * @param <T>
     * @return object if not null
     *
     * @throws IllegalArgumentException if object is null
     */
    public static <T> T notNull(T object) {
        return Optional.ofNullable(object).orElseThrow(IllegalArgumentException::new);
    }

    public static <T> T notNull(T object, String message, Object... values) {
        // The message is formatted eagerly, on success too, and a bad pattern throws
        // IllegalFormatException.
        return Optional.ofNullable(object).orElseThrow(Suppliers.illegalArgument(String.format(message, values)));
    }

    /**
     * Check that a string is not null and contains at  least one char (trim)
     * @param chars to check
     * @return chars if not null and not empty (trim)
     * @throws IllegalArgumentException if chars is empty or null
     */
    public static String notBlank(String chars) {
        // Whitespace-only strings count as blank.
        return Optional.ofNullable(chars).filter(Predicates.notEmptyString()).orElseThrow(IllegalArgumentException::new);
    }

    public static String notBlank(String chars, String message, Object... values) {
        // The message is formatted even when the check passes.
        return Optional.ofNullable(chars).filter(Predicates.notEmptyString()).orElseThrow(Suppliers.illegalArgument(String.format(message, values)));
    }
}
