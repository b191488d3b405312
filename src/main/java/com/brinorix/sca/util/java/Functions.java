package com.brinorix.sca.util.java;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide implementations of the functional interface {@link java.util.function.Function}
 */
public final class Functions {

    private static final Logger LOGGER = LoggerFactory.getLogger(Functions.class);

    private Functions() {
        throw new AssertionError();
    }

    /**
     * Execute function capturing {@link java.lang.Throwable} and evict them by logging them as warning
     * @param base function to execute
     * @param <IN> type of function's accepted object
     * @param <OUT> type of function's returned object
     * @return a function without execution errors logging them and return null value
     *
     * @see ThrowableFunction#apply(Object) 
     */
    public static <IN, OUT> Function<IN, OUT> evictThrowable(ThrowableFunction<IN, OUT> base) {
        // A null message means only the generic warning is logged.
        return evictThrowable(base, null);
    }

    /**
     * Execute function capturing {@link java.lang.Throwable} and evict them by logging them as warning
     * @param base function to execute
     * @param message string to log in case of error
     * @param <IN> type of function's accepted object
     * @param <OUT> type of function's returned object
     * @return a function without execution errors logging them and return null value
     *
     * @see ThrowableFunction#apply(Object)
     */
    public static <IN, OUT> Function<IN, OUT> evictThrowable(ThrowableFunction<IN, OUT> base, String message) {
        // The returned function gives null on any failure, so callers have to tell a null result
        // apart from an error.
        return manageThrowable(base, t -> {
            LOGGER.warn(String.format("evict exception: %s", Optional.ofNullable(t).map(Throwable::getMessage).orElse("Unknown error")));
            Optional.of(LOGGER)
                    .filter(Logger::isDebugEnabled)
                    .ifPresent(logger -> logger.debug("fail !!!", t));
            // A blank or null message adds no extra line.
            Optionals.ofEmptyString(message).ifPresent(LOGGER::warn);
            return null;
        });
    }

    /**
     * Execute function capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}}
     * @param base function to execute
     * @param <IN> type of function's accepted object
     * @param <OUT> type of function's returned object
     * @return a function forwarding execution errors
     *
     * @see ThrowableFunction#apply(Object)
     */
    public static <IN, OUT> Function<IN, OUT> forwardThrowable(ThrowableFunction<IN, OUT> base) {
        return forwardThrowable(base, RuntimeException::new);
    }

    /**
     * Execute function capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}} using function parameter
     * @param base function to execute
     * @param typeOfRuntime function to build {@link java.lang.RuntimeException} for {@link java.lang.Throwable}
     * @param <IN> type of function's accepted object
     * @param <OUT> type of function's returned object
     * @return a function forwarding execution errors
     *
     * @see ThrowableFunction#apply(Object) 
     */
    public static <IN, OUT> Function<IN, OUT> forwardThrowable(ThrowableFunction<IN, OUT> base, Function<Throwable, ? extends RuntimeException> typeOfRuntime) {
        // Wording aside, this checks the wrapped function itself.
        Args.notNull(base, "function to build runtime is mandatory");
        Args.notNull(typeOfRuntime, "function to transform throwable is mandatory");
        // The handler always throws, so nothing is ever returned from the error path.
        return manageThrowable(base, t -> { throw typeOfRuntime.apply(t); });
    }

    /**
     * Both arguments are checked when the wrapper is built, before any call.
     */
    private static <IN, OUT> Function<IN, OUT> manageThrowable(Functions.ThrowableFunction<IN, OUT> base, Function<Throwable, OUT> onError) {
        Args.notNull(base, "function is mandatory");
        Args.notNull(onError, "function onError is mandatory");
        return in -> {
            try {
                return base.apply(in);
            } catch (Throwable t) {
                return onError.apply(t);
            }
        };
    }

    /**
     * Execute a consumer during function exécution. Function returned value will be the function
     * parameter in unaltered state
     * @param peek consumer to execute
     * @param <IN> type of object accepted by consumer and returned by the function
     * @return a function returning the same object as in parameter
     *
     * @see Consumer#accept(Object)
     */
    public static <IN> Function<IN, IN> peek(Consumer<IN> peek) {
        // A null consumer becomes a no-op, so the returned function is just identity.
        Consumer<IN> newPeek = Optional.ofNullable(peek).orElseGet(() -> in -> {});
        return in -> {
            newPeek.accept(in);
            return in;
        };
    }

    /**
     * Functional interface for capturing throwable during function execution
     * @param <IN> type of function accepted object
     * @param <OUT> type of function returned object
     */
    @FunctionalInterface
    public interface ThrowableFunction<IN, OUT> {
        /**
         * Execute function logic
         * @param input object use by the function
         * @return the function result
         * @throws Exception exception throws by the function
         */
        OUT apply(IN input) throws Exception;
    }
}
