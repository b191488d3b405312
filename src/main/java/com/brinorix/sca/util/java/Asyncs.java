/*
 * Blocks the calling thread until one future, or a whole stream of futures, completes, polling
 * every half second; a null argument returns at once.
 */
package com.brinorix.sca.util.java;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public final class Asyncs {

    private Asyncs() {
        throw new AssertionError();
    }

    public static void waiting(Stream<CompletableFuture<?>> completableFutures) {
        Optional.ofNullable(completableFutures)
                .map(s -> s.toArray(CompletableFuture[]::new))
                .map(CompletableFuture::allOf)
                .ifPresent(Asyncs::waiting);
    }

    public static void waiting(CompletableFuture<?> completableFuture) {
        Optional.ofNullable(completableFuture).ifPresent(c -> {
            // isDone is also true after exceptional completion, so a failed future ends the wait
            // without its error being raised here; an interrupt is rethrown wrapped in a
            // RuntimeException.
            while (!c.isDone()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
