/*
 * Validates arguments and returns them unchanged, so a check can be written inline, throwing when
 * a value is null, blank, or a collection is too small. Each check comes in three forms: no
 * message, a message, or a custom exception supplier. The first two delegate to the third, and a
 * message is wrapped into an IllegalArgumentException by illegalSupplier.
 */
package com.brinorix.sca.scar.server.util;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class Guards
{
    private Guards() {
        throw new AssertionError();
    }

    @Contract("null -> fail; !null -> param1")
    @NotNull
    public static <T> T notNull(final T obj) {
        // The constructor reference serves as the supplier, so the thrown exception carries no
        // message.
        return Guards.notNull(obj, IllegalArgumentException::new);
    }

    @Contract("null, _ -> fail; !null, _ -> param1")
    @NotNull
    public static <T> T notNull(final T obj, final String message) {
        return Guards.<T>notNull(obj, Guards.illegalSupplier(message));
    }

    @Contract("null, _ -> fail; !null, _ -> param1")
    @NotNull
    public static <T> T notNull(final T obj, final Supplier<? extends RuntimeException> exceptionSupplier) {
        // The supplier is invoked only on failure, so no exception object is built on the success
        // path.
        if (obj == null) throw exceptionSupplier.get();
        return obj;
    }

    public static String notBlank(final String chars) {
        return Guards.notBlank(chars, IllegalArgumentException::new);
    }

    public static String notBlank(final String chars, final String message) {
        return Guards.notBlank(chars, Guards.illegalSupplier(message));
    }

    public static String notBlank(final String chars, final Supplier<? extends RuntimeException> exceptionSupplier) {
        // Blank means null, empty or whitespace-only, as StringUtils.isBlank defines it.
        if (StringUtils.isBlank(chars)) throw exceptionSupplier.get();
        return chars;
    }

    @Contract(pure = true)
    @NotNull
    private static Supplier<IllegalArgumentException> illegalSupplier(final String message) {
        // A null or blank message gives an IllegalArgumentException with no message rather than
        // one with a blank message; for example, "" yields new IllegalArgumentException().
        return () -> Optional.ofNullable(message)
                .filter(StringUtils::isNotBlank)
                .<IllegalArgumentException>map(IllegalArgumentException::new)
                .orElse(new IllegalArgumentException());
    }

    public static <T> Collection<T> minimumSize(final Collection<T> collection, final long min) {
        return Guards.minimumSize(collection, min, IllegalArgumentException::new);
    }

    public static <T> Collection<T> minimumSize(final Collection<T> collection,
                                                final long min,
                                                final Supplier<? extends RuntimeException> exceptionSupplier) {
        // A null or empty collection always fails, even when min is zero or negative. For example,
        // minimumSize(List.of(), 0) throws, while minimumSize(List.of(a), 1) returns the list.
        if (CollectionUtils.isEmpty(collection) || collection.size() < min) throw exceptionSupplier.get();
        return collection;
    }

}
