/*
 * Hands a single runnable to a TaskExecutor and, when that executor reports the task finished,
 * pushes the task object to SSE clients under a caller-chosen event name. run checks its inputs
 * and builds a fresh executor on the shared ExecutorService. The listener attached in
 * getBasicTaskTaskExecutor turns the finish callback into a ServerMessageEvent sent through the
 * SseBroadcaster. Update and executor-status callbacks are ignored, so clients hear only about
 * completion.
 */
package com.brinorix.sca.scar.server.api.handler;

import com.brinorix.sca.scar.server.api.model.ServerMessageEvent;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.exception.ExecutorBusyException;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.util.task.TaskRunnable;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

@Deprecated
public class BasicTaskExecutor {


    /**
     * Empty Task subtype that gives TaskExecutor a concrete type parameter for these jobs.
     */
    public static class BasicTask extends Task {
    }

    private final static Logger LOGGER = SCALoggerFactory.getLogger(BasicTaskExecutor.class);

    private final SseBroadcaster broadcaster;
    private final ExecutorService executorService;

    public BasicTaskExecutor(SseBroadcaster broadcaster, ExecutorService executorService) {
        this.broadcaster = broadcaster;
        this.executorService = executorService;
    }

    public void run(String eventName, BasicTask task, Runnable runnable) {
        // A blank event name or a null runnable makes the call a silent no-op, so nothing is
        // scheduled or broadcast; the task argument itself is not checked.
        if (Opt.ofBlankString(eventName).isEmpty() || Objects.isNull(runnable)) {
            return;
        }
        TaskExecutor<BasicTask> basicTaskExecutor = getBasicTaskTaskExecutor(eventName);
        try {
            basicTaskExecutor.execute(new TaskRunnable<>(task) {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        } catch (ExecutorBusyException e) {
            // When the executor is busy, the task is dropped after logging; the caller is not told
            // and no event is sent.
            LOGGER.warn("failed to execute basic task", e);
        }
    }

    private TaskExecutor<BasicTask> getBasicTaskTaskExecutor(String eventName) {
        // A new executor is built on each call, so listeners never accumulate on a shared instance
        // and each run gets its own finish listener bound to its event name.
        TaskExecutor<BasicTask> basicTaskExecutor = new TaskExecutor<>(executorService, 1);
        basicTaskExecutor.addListener(new TaskEventListener() {
            @Override
            public <T extends Task> void finish(T build) {
                ServerMessageEvent<?> serverMessageEvent = new ServerMessageEvent<>(eventName, build);
                broadcaster.send(serverMessageEvent);
            }

            @Override
            public <T extends Task> void update(T build) {
            }

            @Override
            public void updateExecutorStatus(boolean executorStatus) {
            }
        });
        return basicTaskExecutor;
    }

}
