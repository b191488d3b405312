/*
 * Lazily builds a parser once per factory through the subclass's build() and caches it for later
 * get() calls.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.http.HttpRequestParser;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSCAHttpRequestParserFactory implements SCAHttpRequestParserFactory {

    /**
     * Static, so get() on every instance of every subclass waits on this one lock.
     */
    private static final ReentrantLock lock;

    private HttpRequestParser parser;

    static {
        lock = new ReentrantLock();
    }

    @Override
    public HttpRequestParser get() {
        try {
            lock.lock();
            this.parser = Optional.ofNullable(this.parser).orElseGet(this::build);
            return this.parser;
        } finally {
            lock.unlock();
        }
    }

    protected abstract HttpRequestParser build();
}
