package com.brinorix.sca.util.java;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide implementations of the functional interface {@link java.util.function.Consumer}
 */
public final class Consumers {

    private static final Logger LOGGER = LoggerFactory.getLogger(Consumers.class);

    private Consumers() {
        throw new AssertionError();
    }

    /**
     * Execute consumer capturing {@link java.lang.Throwable} and evict them by logging them as warning
     * @param base consumer to execute
     * @param <IN> type of consumer's accepted object
     * @return a consumer without execution errors logging them
     *
     * @see ThrowableConsumer#accept(Object) 
     */
    public static <IN> Consumer<IN> evictThrowable(ThrowableConsumer<IN> base) {
        // Swallows everything thrown, including Errors, logs the message as a warning, and gives
        // the full stack only at debug level.
        return manageThrowable(base, t -> {
            LOGGER.warn(String.format("evict exception: %s", Optional.ofNullable(t).map(Throwable::getMessage).orElse("Unknown error")));
            Optional.of(LOGGER)
                    .filter(Logger::isDebugEnabled)
                    .ifPresent(logger -> logger.debug("fail !!!", t));
        });
    }

    /**
     * Execute consumer capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}}
     * @param base consumer to execute
     * @param <IN> type of consumer's accepted object
     * @return a consumer forwarding execution errors
     *
     * @see ThrowableConsumer#accept(Object)
     */
    public static <IN> Consumer<IN> forwardThrowable(ThrowableConsumer<IN> base) {
        return forwardThrowable(base, RuntimeException::new);
    }

    /**
     * Execute consumer capturing {@link java.lang.Throwable} and forward them as
     * {@link java.lang.RuntimeException}} using function parameter
     * @param base consumer to execute
     * @param typeOfRuntime function to build {@link java.lang.RuntimeException} from {@link java.lang.Throwable}
     * @param <IN> type of consumer's accepted object
     * @return a consumer forwarding execution errors
     *
     * @see ThrowableConsumer#accept(Object)
     */
    public static <IN> Consumer<IN> forwardThrowable(ThrowableConsumer<IN> base, Function<Throwable, ? extends RuntimeException> typeOfRuntime) {
        // Wording aside, this checks the consumer itself.
        Args.notNull(base, "function to build runtime is mandatory");
        Args.notNull(typeOfRuntime, "function to transform throwable to runtime is mandatory");
        // Each Throwable, checked or not, is wrapped by the given factory and rethrown.
        return manageThrowable(base, t -> { throw typeOfRuntime.apply(t); });
    }

    /**
     * Both checks run when the wrapper is built, not each time it is called.
     */
    private static <IN> Consumer<IN> manageThrowable(Consumers.ThrowableConsumer<IN> base, Consumer<Throwable> onError) {
        Args.notNull(base, "function is mandatory");
        Args.notNull(onError, "function onError is mandatory");
        return in -> {
            try {
                base.accept(in);
            } catch (Throwable t) {
                onError.accept(t);
            }
        };
    }

    /**
     * Functional interface for capturing throwable during consumer execution
     * @param <IN> type of accepted object
     */
    @FunctionalInterface
    public interface ThrowableConsumer<IN> {

        /**
         * Execute consumer logic
         * @param input object use by the consumer
         * @throws Exception exception throws by the consumer
         */
        void accept(IN input) throws Exception;
    }
}
