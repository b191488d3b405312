/*
 * Tests TaskExecutor with a capacity of 1 over a two-thread pool. The listener records its events
 * in a list that is safe across threads and counts down freed when the executor reports itself not
 * busy, which is how each test waits for the background task to end. The first test holds its task
 * on a release latch, so the busy flag, the task map and the refusal can be checked while the task
 * runs; the second lets the task throw. JUnit makes new fields for each test, and the pool is shut
 * down after each one.
 */
package com.brinorix.sca.scar.server.util.task;

import com.brinorix.sca.scar.server.util.exception.ExecutorBusyException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The executor behind BOM builds and exports: it refuses work when full, holds running tasks only and tells its listeners. */
class TaskExecutorTest {

    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Written from pool threads while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch freed = new CountDownLatch(1);

    private final TaskEventListener listener = new TaskEventListener() {
        @Override
        public <T extends Task> void finish(T task) {
            events.add("finish");
        }

        @Override
        public <T extends Task> void update(T task) {
            events.add("update");
        }

        @Override
        public void updateExecutorStatus(boolean busy) {
            events.add("busy=" + busy);
            if (!busy) {
                freed.countDown();
            }
        }
    };

    @AfterEach
    void shutdown() {
        pool.shutdownNow();
    }

    private static TaskRunnable<Task> work(Runnable body) {
        return new TaskRunnable<>(new Task()) {
            @Override
            public void run() {
                body.run();
            }
        };
    }

    @Test
    void refusesWorkWhenBusyAndFreesTheSlotWhenTheTaskEnds() throws Exception {
        // With a capacity of 1, a single running task already makes the executor busy.
        final TaskExecutor<Task> executor = new TaskExecutor<>(pool, 1);
        executor.addListener(listener);
        final CountDownLatch release = new CountDownLatch(1);
        final TaskRunnable<Task> first = work(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        final String id = executor.execute(first);
        assertThat(executor.isBusy()).isTrue();
        assertThat(executor.getTasks()).containsOnlyKeys(id);
        assertThatThrownBy(() -> executor.execute(work(() -> { }))).isInstanceOf(ExecutorBusyException.class);
        // Called from the test thread while the task waits, so "update" falls between busy=true
        // and finish.
        first.getPrepared().update();

        release.countDown();
        // Waits at most 10 seconds for busy=false; a timeout gives false and fails the test
        // instead of hanging it.
        assertThat(freed.await(10, TimeUnit.SECONDS)).isTrue();
        assertThat(executor.getTasks()).isEmpty();
        assertThat(executor.isBusy()).isFalse();
        // The exact order: busy on submit, the manual update, the finish, then not busy.
        assertThat(events).containsExactly("busy=true", "update", "finish", "busy=false");
    }

    @Test
    void aFailingTaskStillFreesItsSlot() throws Exception {
        final TaskExecutor<Task> executor = new TaskExecutor<>(pool, 1);
        executor.addListener(listener);
        executor.execute(work(() -> {
            // The exception is thrown inside the pool thread; the test only needs the slot freed
            // and finish still reported.
            throw new IllegalStateException("scan failed");
        }));
        assertThat(freed.await(10, TimeUnit.SECONDS)).isTrue();
        assertThat(executor.isBusy()).isFalse();
        assertThat(events).contains("finish");
    }
}
