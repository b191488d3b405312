/*
 * Lets callers push a payload-free disconnect event to every attached broadcaster through
 * notifyDisconnect.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.api.model.ServerMessageEventType;

public class DisconnectBroadcaster extends ServerBroadcaster<DisconnectBroadcaster> {

    public void notifyDisconnect() {
        send(new ServerMessageEvent<>(ServerMessageEventType.disconnect.name()));
    }

}
