/*
 * Relays completed BOM deletions as finish_bom_delete events, sending the BomDelete object itself
 * rather than a transformed view. Progress updates and executor status changes are ignored.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.api.model.ServerMessageEventType;
import com.brinorix.sca.scar.server.bom.domain.BomDelete;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;

import java.util.Optional;

public class BomDeleteBroadcaster extends ServerBroadcaster<BomDeleteBroadcaster> implements TaskEventListener {

    @Override
    public <T extends Task> void update(T export) {}

    @Override
    public <T extends Task> void finish(T bomDelete) {
        // A null task or one of another type leaves the Optional empty, so nothing is sent.
        Optional.ofNullable(bomDelete)
                .filter(BomDelete.class::isInstance)
                .map(BomDelete.class::cast)
                .map(bd -> new ServerMessageEvent<>(ServerMessageEventType.finish_bom_delete.name(), bd))
                .ifPresent(this::send);
    }

    @Override
    public void updateExecutorStatus(boolean executorStatus) {}

}
