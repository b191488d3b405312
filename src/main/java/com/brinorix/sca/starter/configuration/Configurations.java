package com.brinorix.sca.starter.configuration;

/**
 *
 * Define SCA prefix configuration.
 *
 *
 *
 */
public final class Configurations {

    /**
     * Instantiation not allowed
     */
    private Configurations() {
        // Thrown so that even reflective instantiation fails; the class only holds constants.
        throw new AssertionError();
    }

    /**
     * Node prefix configuration
     */
    public static final String CONFIGURATION_SCA = "sca";

    /**
     * Authentication prefix configuration
     */
    public static final String CONFIGURATION_SCA_AUTHENTICATION = CONFIGURATION_SCA + ".authentication";

    /**
     * Authentication server prefix configuration
     */
    public static final String CONFIGURATION_SCA_AUTHENTICATION_SERVER = CONFIGURATION_SCA_AUTHENTICATION + ".token.server";

    /**
     * Service client prefix configuration
     */
    public static final String CONFIGURATION_SCA_SERVICE_CLIENT = CONFIGURATION_SCA + ".service.client";

}
