package com.brinorix.sca.scar.server.monitoring.handler;

import com.brinorix.sca.scar.server.monitoring.domain.PhaseType;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressPhase;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Follows the progress of a task through its phases, and the errors met on the way. Thread safe:
 * progress events may come from several threads.
 */
public class ProgressMonitor {

    /**
     * Order used by getPercent; it may list types with no phase yet, which count as 0.
     */
    private final List<PhaseType> phaseSequence = new ArrayList<>();
    /**
     * EnumMap: iteration follows PhaseType declaration order, not start order.
     */
    private final Map<PhaseType, ProgressPhase> phases = new EnumMap<>(PhaseType.class);
    private final List<Throwable> errors = new ArrayList<>();

    /**
     * Declares the phases the task will go through, in order (phases started later are added at the end).
     */
    public synchronized void setPhaseSequence(PhaseType... types) {
        // Phases already started stay in the map but only count in getPercent if listed here.
        phaseSequence.clear();
        phaseSequence.addAll(Arrays.asList(types));
    }

    public synchronized List<PhaseType> getPhaseSequence() {
        return new ArrayList<>(phaseSequence);
    }

    /**
     * Starts the phase of the given type, finishing the phase running before it.
     */
    public synchronized ProgressPhase startPhase(PhaseType type, String title) {
        // Restarting the running phase's own type leaves it running instead of finishing it.
        getRunningPhase().filter(p -> p.getType() != type).ifPresent(ProgressPhase::finish);
        // An existing phase is reused with its steps and first title; the new title is then
        // ignored.
        final ProgressPhase phase = phases.computeIfAbsent(type, t -> new ProgressPhase(t, title));
        if (!phaseSequence.contains(type)) {
            phaseSequence.add(type);
        }
        phase.start();
        return phase;
    }

    public synchronized Optional<ProgressPhase> getPhase(PhaseType type) {
        return Optional.ofNullable(phases.get(type));
    }

    public synchronized Optional<ProgressPhase> getRunningPhase() {
        // The first in PhaseType order if more than one is running.
        return phases.values().stream().filter(p -> p.getStatus() == ProgressStatus.RUNNING).findFirst();
    }

    public synchronized void finishPhase(PhaseType type) {
        getPhase(type).ifPresent(ProgressPhase::finish);
    }

    public synchronized Collection<ProgressPhase> getPhases() {
        return new ArrayList<>(phases.values());
    }

    /**
     * Records an error met during a phase, which then counts as failed.
     */
    public synchronized void addError(PhaseType type, Throwable error) {
        errors.add(error);
        // An error before the phase started creates it, titled by its type name, so the failure
        // still shows.
        phases.computeIfAbsent(type, t -> new ProgressPhase(t, t.name())).fail();
        if (!phaseSequence.contains(type)) {
            phaseSequence.add(type);
        }
    }

    public synchronized List<Throwable> getErrors() {
        return new ArrayList<>(errors);
    }

    /**
     * @return the progression of the whole task, from 0 to 100: the mean of its phases' progressions
     */
    public synchronized Double getPercent() {
        if (phaseSequence.isEmpty()) {
            return 0d;
        }
        // e.g. sequence SCAN, SAVE, COMPUTE_KPI with SCAN done and SAVE at 50: (100+50+0)/3 = 50.
        return phaseSequence.stream()
                .map(phases::get)
                .mapToDouble(p -> p == null ? 0d : p.getProgression())
                .sum() / phaseSequence.size();
    }
}
