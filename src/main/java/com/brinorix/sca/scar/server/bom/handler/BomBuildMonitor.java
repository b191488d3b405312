/*
 * Listens to the events of one BOM build and maps them, through visitor double dispatch, onto a
 * three-phase progress monitor: SCAN, SAVE and COMPUTE_KPI. Each creator, writer or KPI event
 * starts a phase, starts a step, or adds progression to the running step. A Finish event closes a
 * phase or a scanner step, depending on its source class. Per-item increments are computed when a
 * count is announced and kept in fields for the item events that follow. on() is synchronized, so
 * events from several threads update these fields and the monitor one at a time.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.analyzer.BomCreator;
import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.scanner.Scanner;
import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.monitoring.domain.PhaseType;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressPhase;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStep;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;

import java.util.Objects;
import java.util.Optional;

/**
 * Turns the events of a BOM build (scan by the creator, save by the writer, KPI computation) into
 * the phases and steps of the build's progress monitor, and tells the build's listeners when the
 * shown progress changes.
 */
public class BomBuildMonitor implements EventListener, BomCreatorEvents.BomCreatorVisitor,
        BomWriterEvents.BomWriterVisitor, KPIComputer.Events.ComputeEventVisitor {

    /**
     * Equals the seven KPI step events handled below. A new KPI step event needs this raised, or
     * the phase's expected steps fall short.
     */
    private static final int KPI_STEPS = 7;

    private final BomBuild bomBuild;
    private final ProgressMonitor monitor;
    /**
     * Counts the scans announced so far. Each AddScan raises the SCAN phase's expected steps to
     * this count.
     */
    private int addedScans;
    /**
     * Share of the Components step added by each CreateComponentEvent. It is set by
     * CreateComponentsEvent.
     */
    private double componentIncrement;
    /**
     * Share of the Folder tree step added by each CreateNodeEvent. It is set by CreateTreeEvent.
     */
    private double nodeIncrement;
    /**
     * Null at first, so the first event always notifies.
     */
    private String lastState;

    public BomBuildMonitor(BomBuild bomBuild) {
        this.bomBuild = Objects.requireNonNull(bomBuild);
        this.monitor = bomBuild.getMonitor();
        // The phase order is fixed before any phase starts, so the monitor knows all three phases
        // from the first event.
        this.monitor.setPhaseSequence(PhaseType.SCAN, PhaseType.SAVE, PhaseType.COMPUTE_KPI);
    }

    @Override
    public synchronized void on(Event<?> event) {
        // Events of any other type still reach the state check below, so they can trigger an
        // update if the monitor changed in between.
        if (event instanceof BomCreatorEvents.BomCreatorEvent) {
            ((BomCreatorEvents.BomCreatorEvent) event).accept(this);
        } else if (event instanceof BomWriterEvents.BomWriterEvent) {
            ((BomWriterEvents.BomWriterEvent) event).accept(this);
        } else if (event instanceof KPIComputer.Events.ComputeEvent) {
            ((KPIComputer.Events.ComputeEvent) event).accept(this);
        } else if (event instanceof Event.Finish) {
            finish(((Event.Finish) event).getSource());
        }
        // Listeners are told only when the phase, the step or the rounded progression changed.
        final String state = monitor.getRunningPhase()
                .map(p -> p.getTitle() + '/' + p.getRunningStep().map(ProgressStep::getTitle).orElse(""))
                .orElse("") + '/' + monitor.getPercent().intValue();
        // Example: the state "Save/Components/42" stays the same while progress goes from 42.1 to
        // 42.9, because intValue truncates. Reaching 43 sends one update.
        if (!state.equals(lastState)) {
            lastState = state;
            bomBuild.update();
        }
    }

    private void finish(Class<?> source) {
        // Exact class matches close whole phases, so a subclass of BomCreator does not close SCAN.
        // Any Scanner subtype closes only the running SCAN step. A null source matches none of the
        // branches.
        if (BomCreator.class.equals(source)) {
            monitor.finishPhase(PhaseType.SCAN);
        } else if (BomWriter.class.equals(source)) {
            monitor.finishPhase(PhaseType.SAVE);
        } else if (KPIComputer.class.equals(source)) {
            monitor.finishPhase(PhaseType.COMPUTE_KPI);
        } else if (source != null && Scanner.class.isAssignableFrom(source)) {
            monitor.getPhase(PhaseType.SCAN).flatMap(ProgressPhase::getRunningStep).ifPresent(ProgressStep::finish);
        }
    }

    private void step(PhaseType type, String title) {
        // When the monitor has no such phase, nothing happens and no step is started.
        monitor.getPhase(type).ifPresent(p -> p.startStep(title));
    }

    private void progress(PhaseType type, Double increment) {
        // Progression goes only to the running step. With no running step, the increment is
        // dropped.
        monitor.getPhase(type).flatMap(ProgressPhase::getRunningStep).ifPresent(s -> s.addProgression(increment));
    }

    // ---------------------------------------------------------------- scan

    @Override
    public void visit(BomCreatorEvents.ConfigureCreator event) {
        monitor.startPhase(PhaseType.SCAN, "Scan");
    }

    @Override
    public void visit(BomCreatorEvents.CdxParsingEvent event) {
        step(PhaseType.SCAN, "Parsing CycloneDX");
    }

    @Override
    public void visit(BomCreatorEvents.CdxMappingEvent event) {
        step(PhaseType.SCAN, "Mapping CycloneDX");
    }

    @Override
    public <SCANNER extends Scanner> void visit(BomCreatorEvents.AddScan<SCANNER> event) {
        // Pre-increment: the first AddScan sets 1 expected step, the second sets 2. The counter
        // still rises when the phase is absent.
        monitor.getPhase(PhaseType.SCAN).ifPresent(p -> p.setExpectedSteps(++addedScans));
    }

    @Override
    public <SCANNER extends Scanner> void visit(BomCreatorEvents.Scan<SCANNER> event) {
        // The step title is the scanner's simple class name, or "Scanner" when the event carries
        // no scanner.
        step(PhaseType.SCAN, Optional.ofNullable(event.getScanner()).map(s -> s.getClass().getSimpleName()).orElse("Scanner"));
    }

    @Override
    public <SCANNER extends Scanner> void visit(BomCreatorEvents.Read<SCANNER> event) {
        // Read events carry their own progression value, which is added as is.
        progress(PhaseType.SCAN, event.getProgression());
    }

    // ---------------------------------------------------------------- save

    @Override
    public void visit(BomWriterEvents.ConfigureProjectEvent event) {
        // Four steps: Product and project, SBOM, Components and Folder tree, matching the four
        // step calls in this section.
        monitor.startPhase(PhaseType.SAVE, "Save").setExpectedSteps(4);
        step(PhaseType.SAVE, "Product and project");
    }

    @Override
    public void visit(BomWriterEvents.CreateBomEvent event) {
        step(PhaseType.SAVE, "SBOM");
    }

    @Override
    public void visit(BomWriterEvents.CreateComponentsEvent event) {
        // Computed before the step starts, so each following CreateComponentEvent adds 100/n.
        // Example: 40 components give 2.5 per event and reach 100 after the 40th.
        componentIncrement = increment(event.getNumberOfComponent());
        step(PhaseType.SAVE, "Components");
    }

    @Override
    public void visit(BomWriterEvents.CreateComponentEvent event) {
        progress(PhaseType.SAVE, componentIncrement);
    }

    @Override
    public void visit(BomWriterEvents.CreateTreeEvent event) {
        // Example: 8 files give 12.5 per CreateNodeEvent.
        nodeIncrement = increment(event.getNumberOfFiles());
        step(PhaseType.SAVE, "Folder tree");
    }

    @Override
    public void visit(BomWriterEvents.CreateNodeEvent event) {
        progress(PhaseType.SAVE, nodeIncrement);
    }

    private static double increment(Long count) {
        // A null, zero or negative count gives 100, so a single item event fills the step.
        return Optional.ofNullable(count).filter(c -> c > 0).map(c -> 100d / c).orElse(100d);
    }

    // ---------------------------------------------------------------- KPIs

    @Override
    public void visit(KPIComputer.Events.StartComputeEvent event) {
        // All seven KPI steps are expected as soon as the phase opens, so each step takes an equal
        // share of it.
        monitor.startPhase(PhaseType.COMPUTE_KPI, "KPIs").setExpectedSteps(KPI_STEPS);
    }

    @Override
    public void visit(KPIComputer.Events.ComponentsCountComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Components count");
    }

    @Override
    public void visit(KPIComputer.Events.FilesCountComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Files count");
    }

    @Override
    public void visit(KPIComputer.Events.LicensesCountComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Licenses count");
    }

    @Override
    public void visit(KPIComputer.Events.VulnerabilitiesCountComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Vulnerabilities count");
    }

    @Override
    public void visit(KPIComputer.Events.BomAggregatedComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "SBOM aggregated data");
    }

    @Override
    public void visit(KPIComputer.Events.ComponentAggregatedComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Components aggregated data");
    }

    @Override
    public void visit(KPIComputer.Events.FileAggregatedComputeEvent event) {
        step(PhaseType.COMPUTE_KPI, "Files aggregated data");
    }
}
