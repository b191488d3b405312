package com.brinorix.sca.scar.server.monitoring.domain;

/**
 * A step of a {@link ProgressPhase}, with its progression from 0 to 100.
 */
public class ProgressStep {

    private final String title;
    /**
     * A step is running as soon as it is created.
     */
    private volatile ProgressStatus status = ProgressStatus.RUNNING;
    private double progression;

    public ProgressStep(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    public synchronized double getProgression() {
        // Finishing reads as 100 whatever was added; a failed step keeps its partial progression.
        return ProgressStatus.DONE.equals(status) ? 100d : progression;
    }

    /**
     * Adds an increment (percent of the step); the progression never goes past 100.
     */
    public synchronized void addProgression(Double increment) {
        if (increment != null) {
            // e.g. 95 plus 10 gives 100.
            progression = Math.min(100d, progression + increment);
        }
    }

    /**
     * Status is volatile, so this single write needs no lock.
     */
    public void finish() {
        status = ProgressStatus.DONE;
    }

    public void fail() {
        status = ProgressStatus.FAILED;
    }
}
