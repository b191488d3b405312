package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.util.event.Broadcaster;

/**
 * A broadcaster that delivers server messages to connected clients.
 */
public interface EndpointBroadcaster extends Broadcaster<ServerMessageEvent<?>> {
}
