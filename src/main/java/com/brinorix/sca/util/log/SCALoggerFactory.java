package com.brinorix.sca.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single entry point to get the SLF4J logger of a class.
 */
public final class SCALoggerFactory {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private SCALoggerFactory() {
        throw new AssertionError();
    }

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
