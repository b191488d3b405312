/*
 * Static factories and combinators for Predicate; negate and wrap reject a null predicate with
 * IllegalArgumentException.
 */
package com.brinorix.sca.util.java;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Provides a set of utility methods for functional interface {@link Predicate}
 */
public final class Predicates {

    public static final Predicate<?> OK = o -> true;
    public static final Predicate<?> KO = o -> false;

    private Predicates() {
        throw new AssertionError();
    }

    public static <O> Predicate<Collection<O>> notEmptyCollection() {
        return negate(Collection::isEmpty);
    }

    /**
     * Trims first, so "  " counts as empty; the shown callers wrap the string in
     * Optional.ofNullable before applying this predicate.
     */
    public static Predicate<String> notEmptyString() {
        return negate(s -> s.trim().isEmpty());
    }

    public static <O> Predicate<O> negate(Predicate<O> base) {
        return Optional.ofNullable(base).orElseThrow(IllegalArgumentException::new).negate();
    }

    public static <O> Predicate<O> wrap(Predicate<O> base) {
        return Optional.ofNullable(base).orElseThrow(IllegalArgumentException::new);
    }

    public static Predicate<Long> greaterThan(Long number) {
        return value -> value > number;
    }

    @SafeVarargs
    public static <O> Predicate<O> and(Predicate<O>... and) {
        // Starts from an always-true predicate and chains each argument with and() in order, so
        // and(p, q) evaluates p, then q, and stops at the first false; a null or empty array gives
        // always-true.
        AtomicReference<Predicate<O>> predicate = new AtomicReference<>(o -> true);
        Optional.ofNullable(and)
                .stream()
                .flatMap(Stream::of)
                .forEach(p -> predicate.set(predicate.get().and(p)));
        return predicate.get();
    }
}
