package com.brinorix.sca.scar.server.util.event;

/**
 * Sends a message to its audience.
 */
public interface Broadcaster<M> {

    /**
     * Generic in the message type, so one interface serves every channel.
     */
    void send(M message);
}
