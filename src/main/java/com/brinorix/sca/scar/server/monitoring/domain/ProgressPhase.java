package com.brinorix.sca.scar.server.monitoring.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A phase of a monitored task, made of steps run one after the other.
 */
public class ProgressPhase {

    private final PhaseType type;
    private final String title;
    private final List<ProgressStep> steps = new ArrayList<>();
    /**
     * Volatile so getStatus reads it without the lock; every write happens in a synchronized
     * method.
     */
    private volatile ProgressStatus status = ProgressStatus.PENDING;
    /**
     * Zero means unset: the number of started steps is then used instead.
     */
    private int expectedSteps;

    public ProgressPhase(PhaseType type, String title) {
        this.type = type;
        this.title = title;
    }

    public PhaseType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    /**
     * A copy, so callers can iterate while steps are being added.
     */
    public synchronized Collection<ProgressStep> getSteps() {
        return new ArrayList<>(steps);
    }

    /**
     * Number of steps the phase is expected to run, used to compute its progression (defaults to the
     * number of steps started so far).
     */
    public synchronized void setExpectedSteps(int expectedSteps) {
        this.expectedSteps = expectedSteps;
    }

    /**
     * Finishes the running step, if any, and starts a new one.
     */
    public synchronized ProgressStep startStep(String title) {
        getRunningStep().ifPresent(ProgressStep::finish);
        status = ProgressStatus.RUNNING;
        final ProgressStep step = new ProgressStep(title);
        steps.add(step);
        return step;
    }

    public synchronized Optional<ProgressStep> getRunningStep() {
        // The last running step if several run; steps are only added through startStep, which
        // keeps at most one running.
        return steps.stream().filter(s -> ProgressStatus.RUNNING.equals(s.getStatus())).reduce((first, last) -> last);
    }

    public synchronized void start() {
        status = ProgressStatus.RUNNING;
    }

    public synchronized void finish() {
        getRunningStep().ifPresent(ProgressStep::finish);
        status = ProgressStatus.DONE;
    }

    public synchronized void fail() {
        getRunningStep().ifPresent(ProgressStep::fail);
        status = ProgressStatus.FAILED;
    }

    /**
     * @return the progression of the phase, from 0 to 100
     */
    public synchronized double getProgression() {
        // A finished phase reads 100 even if fewer steps ran than expected.
        if (ProgressStatus.DONE.equals(status)) {
            return 100d;
        }
        // Steps not started yet count as 0: e.g. 4 expected, two done and one at 50 give
        // (100+100+50)/4 = 62.5.
        final int count = Math.max(expectedSteps, steps.size());
        return count == 0 ? 0d : steps.stream().mapToDouble(ProgressStep::getProgression).sum() / count;
    }
}
