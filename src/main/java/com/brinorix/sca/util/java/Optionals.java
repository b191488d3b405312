package com.brinorix.sca.util.java;

import java.util.Optional;

/**
 * Provides a set of utility methods for {@link java.util.Optional}.
 */
public final class Optionals {

    private Optionals() {
        throw new AssertionError();
    }

    /**
     * @param emptyable String that can be empty
     * @return <code>Optional</code> containing non empty non null string from parameter, else
     * an empty optional
     */
    public static Optional<String> ofEmptyString(String emptyable) {
        // Whitespace-only strings also count as empty, e.g. "  " gives an empty Optional.
        return Optional.ofNullable(emptyable).filter(Predicates.notEmptyString());
    }
}
