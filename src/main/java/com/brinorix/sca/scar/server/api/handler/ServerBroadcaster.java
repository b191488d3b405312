/*
 * Base class for fan-out broadcasters: it keeps a set of downstream broadcasters and forwards each
 * sent message to all of them. The CHILD type parameter lets add and addAll return the concrete
 * subclass, so calls can be chained in bean definitions.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.util.event.Broadcaster;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public abstract class ServerBroadcaster<CHILD extends ServerBroadcaster<?>> implements Broadcaster<ServerMessageEvent<?>> {

    /**
     * Held in a HashSet, so adding the same broadcaster instance twice keeps one entry, and that
     * broadcaster receives each message once.
     */
    private final Set<Broadcaster<ServerMessageEvent<?>>> allBroadcaster = new HashSet<>();

    public CHILD add(Broadcaster<ServerMessageEvent<?>> broadcaster) {
        Optional.ofNullable(broadcaster).ifPresent(allBroadcaster::add);
        return self();
    }

    public CHILD addAll(Broadcaster<ServerMessageEvent<?>>... broadcasters) {
        Optional.ofNullable(broadcasters).stream().flatMap(Stream::of).forEach(this::add);
        return self();
    }

    @Override
    public void send(ServerMessageEvent<?> message) {
        // A null message is skipped instead of being passed to the downstream broadcasters.
        Optional.ofNullable(message).ifPresent(m -> allBroadcaster.forEach(b -> b.send(m)));
    }

    @SuppressWarnings("unchecked")
    private CHILD self() {
        return (CHILD) this;
    }
}
