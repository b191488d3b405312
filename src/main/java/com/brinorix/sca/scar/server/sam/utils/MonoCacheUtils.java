/*
 * Memoizes a Mono in an AtomicReference owned by the caller, so that callers in the same window
 * share one cached result. The reference is cleared once a subscription to the cached Mono ends,
 * so the next request builds a fresh one.
 */
package com.brinorix.sca.scar.server.sam.utils;

import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import reactor.core.publisher.Mono;

public final class MonoCacheUtils {

    /**
     * Logger
     */
    private final static Logger LOGGER = SCALoggerFactory.getLogger(MonoCacheUtils.class);




    /**
     * Returns the Mono already held in ref, or else builds one from supplier, caches it and
     * publishes it with compareAndSet. If another caller stored its Mono first, that one is
     * returned and the newly built one is dropped without ever being subscribed, so supplier may
     * run without its result being used.
     */
    public static <T> Mono<T> getOrCreate(@NotNull final AtomicReference<Mono<T>> ref, final Supplier<Mono<T>> supplier) {

        Mono<T> result = ref.get();
        if (result != null) {
            return result;
        }
        Mono<T> newMono = supplier.get()
                .cache()
                .doFinally(s -> ref.set(null));

        // Another caller may have stored its own Mono in the meantime
        if (ref.compareAndSet(null, newMono)) {
            result = newMono;
        }
        else {
            result = ref.get();
        }

        return result;
    }

    /**
     * Unlike getOrCreate, this never writes into ref itself. It only clears ref when a
     * subscription to the cached source completes, errors or is cancelled.
     */
    @NotNull
    public static <T> Mono<T> cacheInvalidateAfterTerminate(@NotNull Mono<T> source, AtomicReference<Mono<T>> ref) {


        return source
                .cache()
                .doFinally(s -> {

                    ref.set(null);

                });
    }

    /**
     * Private constructor.
     */
    private MonoCacheUtils() {
    }
}
