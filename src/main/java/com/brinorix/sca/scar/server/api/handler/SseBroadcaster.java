/*
 * Adapts Jersey's SSE broadcaster to the EndpointBroadcaster contract. It wraps each message as
 * JSON data in an outbound event and broadcasts that event to all registered outputs.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.OutboundEvent;

public class SseBroadcaster extends org.glassfish.jersey.media.sse.SseBroadcaster implements EndpointBroadcaster {

    @Override
    public void send(ServerMessageEvent<?> message) {
        broadcast(new OutboundEvent.Builder()
                .mediaType(MediaType.APPLICATION_JSON_TYPE)
                .data(message)
                .build());
    }

}
