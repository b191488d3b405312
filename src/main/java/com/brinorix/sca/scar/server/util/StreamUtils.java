package com.brinorix.sca.scar.server.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class StreamUtils
{
    /**
     * A predicate that will take distinct object according to the extractor.
     *
     * <p>To be used in an {@link java.util.stream.Stream#filter(Predicate) Stream.filter()} method.</p>
     *
     * @param extractor the value extractor to matter for distinctivity
     * @return the predicate used for filtering
     * @param <T> The type of the objects checked
     */
    public static <T> Predicate<T> distinctByKey(final Function<? super T, ?> extractor) {
        // A concurrent set lets the predicate be used in parallel streams; the set lives as long
        // as the predicate, so create one per stream.
        final Set<Object> exist = ConcurrentHashMap.newKeySet();
        // add returns false for a key already seen, so only the first element per key passes.
        return t -> exist.add(extractor.apply(t));
    }

}
