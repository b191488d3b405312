/*
 * Passes a value to a setter-style consumer only when the value is present, with an optional extra
 * filter. The generic form requires non-null, the String form requires non-blank, and the
 * Collection form requires non-empty. The two-argument overloads pass a null filter, which the
 * three-argument forms treat as accepting everything.
 */
package com.brinorix.sca.scar.server.util;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Fields
{
    /**
     * The overload is chosen by the argument's static type, so a String held in an Object variable
     * gets only the null check.
     */
    public static <T> void field(final T obj, final Consumer<T> consumer) {
        Fields.field(obj, consumer, null);
    }

    public static <T> void field(final T obj, final Consumer<T> consumer, final Predicate<T> filter) {
        // The filter runs only after the null check, so it never receives null.
        if (obj != null && (filter == null || filter.test(obj))) consumer.accept(obj);
    }

    public static void field(final String str, final Consumer<String> consumer) {
        Fields.field(str, consumer, null);
    }

    public static void field(final String str, final Consumer<String> consumer, final Predicate<String> filter) {
        // isNotBlank rejects null, empty and whitespace-only text; for example, "  " is skipped
        // and the consumer is never called.
        if (StringUtils.isNotBlank(str) && (filter == null || filter.test(str))) consumer.accept(str);
    }

    public static <E,T extends Collection<E>> void field(final T collection, final Consumer<T> consumer) {
        Fields.field(collection, consumer, null);
    }

    public static <E,T extends Collection<E>> void field(final T collection, final Consumer<T> consumer, final Predicate<T> filter) {
        // Null or zero-size collections are rejected before the filter runs.
        if (CollectionUtils.isNotEmpty(collection) && (filter == null || filter.test(collection))) consumer.accept(collection);
    }

}
