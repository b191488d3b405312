/*
 * Serves a text/event-stream GET endpoint under sse that registers each caller with the shared
 * SseBroadcaster.
 */
package com.brinorix.sca.scar.server.api.service;

import com.brinorix.sca.scar.server.api.handler.SseBroadcaster;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.media.sse.EventOutput;

@Singleton
@Path("sse")
public class SSEConnector {

    private final SseBroadcaster broadcaster;

    @Inject
    public SSEConnector(final SseBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @GET
    @Produces("text/event-stream")
    public EventOutput listen() {
        // Each request gets its own EventOutput. Handing it to the broadcaster before returning
        // lets later broadcast events be written to this client.
        final EventOutput eventOutput = new EventOutput();
        broadcaster.add(eventOutput);
        return eventOutput;
    }
}
