/*
 * Holds the custom header names and extracts the bearer token from an Authorization header value.
 */
package com.brinorix.sca.security.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class Headers {

    public static final String BEARER_PREFIX = "Bearer";
    public static final String VERIFICATION = "sca-verified";
    public static final String APPLICATION = "sca-application";

    public static Optional<String> extractBearer(Supplier<Optional<String>> header) {

        // The prefix match is case-sensitive and needs no space, so "Bearer abc" and "Bearerabc"
        // both give "abc".
        return Optional.ofNullable(header)
                .flatMap(Supplier::get)
                .filter(s -> s.startsWith(BEARER_PREFIX))
                .map(s -> s.substring(BEARER_PREFIX.length()))
                .map(String::trim);
    }

    private Headers() {
        throw new AssertionError();
    }
}
