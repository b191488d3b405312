/*
 * Turns BOM build task callbacks into server message events and forwards them to every registered
 * broadcaster. Finish sends a base view of the build, update sends a monitor view, and executor
 * status changes send a builder status view. Tasks that are null or not BomBuild instances are
 * ignored by both task callbacks.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.api.model.ServerMessageEventType;
import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildExecutorView;
import com.brinorix.sca.scar.server.bom.transformer.Builds;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;

import java.util.Optional;

public class BomBuildBroadcaster extends ServerBroadcaster<BomBuildBroadcaster> implements TaskEventListener {

    @Override
    public <T extends Task> void finish(T build) {
        extractTask(build)
                .map(b -> new ServerMessageEvent<>(ServerMessageEventType.finish_bom_build.name(), Builds.base(b)))
                .ifPresent(this::send);
    }

    @Override
    public <T extends Task> void update(T build) {
        extractTask(build)
                .map(b -> new ServerMessageEvent<>(ServerMessageEventType.update_bom_build.name(), Builds.monitor(b)))
                .ifPresent(this::send);
    }

    @Override
    public void updateExecutorStatus(boolean executorStatus) {
        // The flag is negated before it reaches the view, so the view carries the opposite of the
        // executor status it received.
        send(new ServerMessageEvent<>(ServerMessageEventType.update_builder_status.name(), new BomBuildExecutorView(!executorStatus)));
    }

    private Optional<BomBuild> extractTask(Task task) {
        return Optional.ofNullable(task)
                .filter(BomBuild.class::isInstance)
                .map(BomBuild.class::cast);
    }

}
