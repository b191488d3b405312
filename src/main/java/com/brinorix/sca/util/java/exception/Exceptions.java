package com.brinorix.sca.util.java.exception;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Turns any {@link Throwable} into a {@link RuntimeException}.
 */
public final class Exceptions {

    private Exceptions() {
        throw new AssertionError();
    }

    /**
     * Runtime exceptions are returned unchanged (so callers upstream still see their real type,
     * e.g. a restart request or a mapped domain error); anything else is wrapped.
     */
    public static RuntimeException wrap(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        // An IOException keeps its kind as UncheckedIOException. Other checked throwables, and a
        // null argument, become the cause of a plain RuntimeException.
        if (throwable instanceof IOException) {
            return new UncheckedIOException((IOException) throwable);
        }
        return new RuntimeException(throwable);
    }
}
