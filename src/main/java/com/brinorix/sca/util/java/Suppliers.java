package com.brinorix.sca.util.java;

import com.brinorix.sca.util.java.exception.IllegalConfigurationException;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Suppliers {

    private Suppliers() {
        throw new AssertionError();
    }

    public static Supplier<IllegalArgumentException> illegalArgument(String message) {
        // A null or empty message gives an exception with no message; whitespace counts as a
        // message here.
        return () -> Optional.ofNullable(message).filter(Predicates.negate(String::isEmpty)).map(IllegalArgumentException::new).orElseGet(IllegalArgumentException::new);
    }

    public static Supplier<IllegalAccessException> illegalAccess(String message) {
        return () -> Optional.ofNullable(message).filter(Predicates.negate(String::isEmpty)).map(IllegalAccessException::new).orElseGet(IllegalAccessException::new);
    }

    public static Supplier<IllegalStateException> illegalState(String message) {
        return () -> Optional.ofNullable(message).filter(Predicates.negate(String::isEmpty)).map(IllegalStateException::new).orElseGet(IllegalStateException::new);
    }

    public static Supplier<IllegalConfigurationException> illegalConfiguration(String message) {
        // Same empty-message rule as illegalArgument.
        return () -> Optional.ofNullable(message).filter(Predicates.negate(String::isEmpty)).map(IllegalConfigurationException::new).orElseGet(IllegalConfigurationException::new);
    }

    /**
     * Execute supplier capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}}
     *
     * @param base supplier to execute
     * @param <OUT> type of supplier's returned object
     * @return a supplier forwarding execution errors
     *
     * @see ThrowableSupplier#get()
     */
    public static <OUT> Supplier<OUT> forwardThrowable(ThrowableSupplier<OUT> base) {
        return forwardThrowable(base, RuntimeException::new);
    }

    /**
     * Execute supplier capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}} using function parameter
     *
     * @param base supplier to execute
     * @param <OUT> type of supplier's returned object
     * @return a supplier forwarding execution errors
     *
     * @see ThrowableSupplier#get()
     */
    public static <OUT> Supplier<OUT> forwardThrowable(ThrowableSupplier<OUT> base, Function<Throwable, ? extends RuntimeException> typeOfRuntime) {
        // Both arguments are checked once, when the wrapper is built.
        Args.notNull(base, "function is mandatory");
        Args.notNull(typeOfRuntime, "function onError is mandatory");
        return () -> {
            try {
                return base.get();
            } catch (Throwable t) {
                // Errors are wrapped too, not just checked exceptions.
                throw typeOfRuntime.apply(t);
            }
        };
    }

    @FunctionalInterface
    public interface ThrowableSupplier<OUT> {

        OUT get() throws Exception;

    }
}
