package com.brinorix.sca.scar.server.util.event;

/**
 * Receives the events of a running process.
 */
public interface EventListener {

    /**
     * Takes events of any family; a listener filters the ones it handles itself.
     */
    void on(Event<?> event);
}
