/*
 * Wraps values in Optional, treating blank strings, empty collections and empty arrays as absent,
 * just like null.
 */
package com.brinorix.sca.scar.server.util;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.util.Strings;

public class Opt
{
    private Opt() {
        throw new AssertionError();
    }

    public static <T> Optional<T> of(final T notNullable) {
        // Optional.of throws NullPointerException on null, unlike ofNullable below.
        return Optional.of(notNullable);
    }

    public static <T> Optional<T> ofNullable(final T nullable) {
        return Optional.ofNullable(nullable);
    }

    public static Optional<String> ofBlankString(final String str) {
        // Whitespace-only text counts as absent; for example, " " yields Optional.empty().
        return Optional.ofNullable(str).filter(Strings::isNotBlank);
    }

    public static <E, T extends Collection<E>> Optional<T> ofEmptyCollection(final T collection) {
        return Optional.ofNullable(collection).filter(CollectionUtils::isNotEmpty);
    }

    @SafeVarargs
    public static <T> Optional<T[]> ofEmptyArray(final T... array) {
        // A call with no arguments passes a zero-length array and an explicit null array stays
        // null; both yield Optional.empty().
        return Optional.ofNullable(array).filter(ArrayUtils::isNotEmpty);
    }

}
