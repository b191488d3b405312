package com.brinorix.sca.scar.server.application.ioc;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * Supplies a fresh WebClient builder for each client built.
 */
@FunctionalInterface
public interface BaseWebClientSupplier {

    /**
     * Return a new builder on each call. Builders are mutable, so a shared one would carry
     * settings from one client to the next.
     */
    WebClient.Builder get();
}
