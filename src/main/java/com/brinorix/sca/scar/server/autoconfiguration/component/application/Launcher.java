package com.brinorix.sca.scar.server.autoconfiguration.component.application;

/**
 * A unit of start-up work, run once the application context is ready (see {@link Launchers}), and
 * undone when the context closes.
 */
public interface Launcher {

    /**
     * May throw RestartException when the work needs the application restarted.
     */
    void launch() throws Exception;

    void destroy();

    /**
     * Thrown by start-up work that needs the application to be restarted.
     */
    class RestartException extends RuntimeException {

        public RestartException() {
            super("Application restart required");
        }
    }
}
