/*
 * Announces finished catalog additions as finish_catalog_add events carrying the CatalogAdd task
 * unchanged. Update and executor status callbacks send nothing.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.api.model.ServerMessageEventType;
import com.brinorix.sca.scar.server.bom.domain.CatalogAdd;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;

import java.util.Optional;

public class CatalogAddBroadcaster
        extends ServerBroadcaster<CatalogAddBroadcaster>
        implements TaskEventListener {

    @Override
    public <T extends Task> void finish(T build) {
        // A null task or one of another type yields an empty Optional, so no event is sent.
        Optional.ofNullable(build)
                .filter(CatalogAdd.class::isInstance)
                .map(CatalogAdd.class::cast)
                .map(ca -> new ServerMessageEvent<>(ServerMessageEventType.finish_catalog_add.name(), ca))
                .ifPresent(this::send);
    }

    @Override
    public <T extends Task> void update(T build) {}

    @Override
    public void updateExecutorStatus(boolean executorStatus) {}
}
