/*
 * Converts BOM export task callbacks into server message events for the registered broadcasters.
 * Finish sends the export's base view, update sends its monitor view, and executor status changes
 * send an exporter status view. Only BomExport instances pass extractTask; null or other task
 * types produce no event.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.api.model.ServerMessageEventType;
import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.model.export.BomExportExecutorView;
import com.brinorix.sca.scar.server.bom.transformer.Exports;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;

import java.util.Optional;

public class BomExportBroadcaster
        extends ServerBroadcaster<BomExportBroadcaster>
        implements TaskEventListener {


    @Override
    public <T extends Task> void finish(T export) {
        extractTask(export)
                .map(bd -> new ServerMessageEvent<>(ServerMessageEventType.finish_bom_export.name(), Exports.base(bd)))
                .ifPresent(this::send);
    }

    @Override
    public <T extends Task> void update(T build) {
        extractTask(build)
                .map(b -> new ServerMessageEvent<>(ServerMessageEventType.update_bom_export.name(), Exports.monitor(b)))
                .ifPresent(this::send);
    }

    @Override
    public void updateExecutorStatus(boolean executorStatus) {
        // Negates the executor status before wrapping it, so the view holds the opposite of the
        // flag received.
        send(new ServerMessageEvent<>(ServerMessageEventType.update_exporter_status.name(), new BomExportExecutorView(!executorStatus)));
    }

    /**
     * Shared by finish and update so that both ignore null and tasks of any other type in the same
     * way.
     */
    private Optional<BomExport> extractTask(Task task) {
        return Optional.ofNullable(task)
                .filter(BomExport.class::isInstance)
                .map(BomExport.class::cast);
    }
}
