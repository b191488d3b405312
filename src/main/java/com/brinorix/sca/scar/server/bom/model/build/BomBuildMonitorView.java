/*
 * Progress snapshot of a build task: the list of phases, the current phase and step, and a numeric
 * progression, added to the inherited task fields and self link.
 */
package com.brinorix.sca.scar.server.bom.model.build;

import java.util.Collection;

public class BomBuildMonitorView extends BomBuildTaskView {
    private Collection<String> phases;

    private String phase;
    private String step;
    /**
     * A boxed Double, so an unset progression is null rather than 0.0.
     */
    private Double progression;

    public BomBuildMonitorView() {
    }

    public BomBuildMonitorView(String originalId, String id) {
        super(originalId, id);
    }

    public void setPhases(Collection<String> phases) {
        this.phases = phases;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setProgression(Double progression) {
        this.progression = progression;
    }

    public Collection<String> getPhases() {
        return phases;
    }

    public String getPhase() {
        return phase;
    }

    public String getStep() {
        return step;
    }

    public Double getProgression() {
        return progression;
    }
}
