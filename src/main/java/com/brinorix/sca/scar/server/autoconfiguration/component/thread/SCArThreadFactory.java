/*
 * Creates one thread per runnable it is given, naming each thread with the configured prefix and a
 * shared counter.
 */
package com.brinorix.sca.scar.server.autoconfiguration.component.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of the shared pool, named {@code <name>-<n>}.
 */
public class SCArThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public SCArThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet is atomic and the counter starts at 0, so concurrent calls get distinct
        // names: with prefix pool, the threads are pool-1, pool-2 and so on.
        return new Thread(runnable, String.format("%s-%d", name, count.incrementAndGet()));
    }
}
