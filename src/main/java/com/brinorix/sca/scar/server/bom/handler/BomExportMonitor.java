/*
 * Follows one BOM export and drives a single EXPORT phase of the export's monitor through visitor
 * dispatch. The context event opens the phase and sets a step count derived from the export
 * configuration. Every step title is a message key translated through FilesUtils.t. A step that
 * announces a count sets a per-item increment, and the item events after it add that increment to
 * the running step. The downloading events start the last step and close the phase. After each
 * event a state string decides whether export.update() is called.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.bom.domain.BomExportFormat;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.BomExporterEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportBomInfosEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportComponentEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportComponentOrFileEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportComponentsAndFilesEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportContextPreparingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportContextPreparingIncrementEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportCycloneDxComponentsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportCycloneDxDownloadingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportCycloneDxWritingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportDocxComponentsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportDocxDownloadingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportDocxKPIsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportDocxLicencesEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportDocxWritingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportFileEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportLicenceEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportVulnerabilitiesEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportVulnerabilityEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxComponentsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxDownloadingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxFilesEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxKPIsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxLicencesEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ExportXlsxWritingEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ResizeComponentColumnsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ResizeFileColumnsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ResizeLicenseColumnsEvent;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents.ResizeVulnerabilityColumnsEvent;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.monitoring.domain.PhaseType;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressPhase;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStep;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;

/**
 * Turns the events of a BOM export into the steps of the EXPORT phase of the export's monitor, and
 * tells the export's listeners when the shown progress changes. Events announcing a count start a
 * step that the following item events move forward.
 */
public class BomExportMonitor implements EventListener, BomExporterEvents.BomExporterVisitor {

    private final BomExport export;
    private final FilesUtils fU;
    private final ProgressMonitor monitor;
    /**
     * Null until the context event or the first startStep creates the phase. Later steps and item
     * events go to it.
     */
    private ProgressPhase phase;
    // Progression added by each item event of the running step.
    private double increment;
    /**
     * Null at first, so the first event always notifies.
     */
    private String lastState;

    public BomExportMonitor(BomExport export, FilesUtils filesUtils) {
        this.export = export;
        this.fU = filesUtils;
        this.monitor = export.getMonitor();
        // EXPORT is the only phase, so the whole progression comes from its steps.
        this.monitor.setPhaseSequence(PhaseType.EXPORT);
    }

    @Override
    public synchronized void on(Event<?> event) {
        if (event instanceof BomExporterEvent) {
            ((BomExporterEvent) event).accept(this);
        } else if (event instanceof Event.Finish) {
            // Closes EXPORT on any Finish event, also when no downloading event was received.
            monitor.finishPhase(PhaseType.EXPORT);
        }
        // Listeners are told only when the step or the rounded progression changed, so that large
        // BOMs do not send one message per item.
        final String state = monitor.getRunningPhase()
                .map(p -> p.getTitle() + '/' + p.getRunningStep().map(ProgressStep::getTitle).orElse(""))
                .orElse("") + '/' + monitor.getPercent().intValue();
        if (!state.equals(lastState)) {
            lastState = state;
            export.update();
        }
    }

    @Override
    public void visit(ExportContextPreparingEvent event) {
        // Opening the phase here sets the field, so startStep does not open a second one.
        phase = monitor.startPhase(PhaseType.EXPORT, fU.t("scar_export_phase_export"));
        // Set before the first step, so the share of each step is known from the start.
        phase.setExpectedSteps(expectedSteps(export.getConfiguration()));
        // The count of context elements sets the increment used by the following
        // ExportContextPreparingIncrementEvents.
        startStep("scar_export_step_context", event.getNumberOfContextElements());
    }

    @Override
    public void visit(ExportContextPreparingIncrementEvent event) {
        progress();
    }

    @Override
    public void visit(ExportBomInfosEvent event) {
        // No count is passed: the increment becomes 0, and this step moves only when the next one
        // starts.
        startStep("scar_export_step_bom_infos", null);
    }

    @Override
    public void visit(ExportXlsxComponentsEvent event) {
        // The XLSX, DOCX and CycloneDX component events share one title and one kind of count.
        // Each feeds the increment used by ExportComponentEvent.
        startStep("scar_export_step_components", event.getNumberOfComponents());
    }

    @Override
    public void visit(ExportDocxComponentsEvent event) {
        startStep("scar_export_step_components", event.getNumberOfComponents());
    }

    @Override
    public void visit(ExportCycloneDxComponentsEvent event) {
        startStep("scar_export_step_components", event.getNumberOfComponents());
    }

    @Override
    public void visit(ExportComponentEvent event) {
        // Component item events of every format add the same increment, set by whichever component
        // step ran last.
        progress();
    }

    @Override
    public void visit(ExportComponentsAndFilesEvent event) {
        // Components and files are counted together, so each ExportComponentOrFileEvent adds 100
        // divided by their sum.
        startStep("scar_export_step_components_and_files", event.getNumberOfComponentsAndFiles());
    }

    @Override
    public void visit(ExportComponentOrFileEvent event) {
        progress();
    }

    @Override
    public void visit(ExportXlsxFilesEvent event) {
        // Only the XLSX export sends a separate files step.
        startStep("scar_export_step_files", event.getNumberOfFiles());
    }

    @Override
    public void visit(ExportFileEvent event) {
        progress();
    }

    @Override
    public void visit(ExportXlsxLicencesEvent event) {
        // The XLSX and DOCX licence steps share one title and feed ExportLicenceEvent.
        startStep("scar_export_step_licenses", event.getNumberOfLicences());
    }

    @Override
    public void visit(ExportDocxLicencesEvent event) {
        startStep("scar_export_step_licenses", event.getNumberOfLicences());
    }

    @Override
    public void visit(ExportLicenceEvent event) {
        progress();
    }

    @Override
    public void visit(ExportXlsxKPIsEvent event) {
        startStep("scar_export_step_kpis", null);
    }

    @Override
    public void visit(ExportDocxKPIsEvent event) {
        startStep("scar_export_step_kpis", null);
    }

    @Override
    public void visit(ExportVulnerabilitiesEvent event) {
        // One event type serves every format, and its count feeds ExportVulnerabilityEvent.
        startStep("scar_export_step_vulnerabilities", event.getNumberOfVulnerabilities());
    }

    @Override
    public void visit(ExportVulnerabilityEvent event) {
        progress();
    }

    @Override
    public void visit(ExportXlsxWritingEvent event) {
        // Writing steps carry no count, so their item share is 0.
        startStep("scar_export_step_writing", null);
    }

    @Override
    public void visit(ExportDocxWritingEvent event) {
        startStep("scar_export_step_writing", null);
    }

    @Override
    public void visit(ExportCycloneDxWritingEvent event) {
        startStep("scar_export_step_writing", null);
    }

    @Override
    public void visit(ExportXlsxDownloadingEvent event) {
        // All three formats end through the same downloading step.
        downloading();
    }

    @Override
    public void visit(ExportDocxDownloadingEvent event) {
        downloading();
    }

    @Override
    public void visit(ExportCycloneDxDownloadingEvent event) {
        downloading();
    }

    @Override
    public void visit(ResizeComponentColumnsEvent event) {
        // The four resize events each start a step with the same title. These are the
        // column-resize steps counted for XLSX in expectedSteps.
        startStep("scar_export_step_resize_columns", null);
    }

    @Override
    public void visit(ResizeFileColumnsEvent event) {
        startStep("scar_export_step_resize_columns", null);
    }

    @Override
    public void visit(ResizeLicenseColumnsEvent event) {
        startStep("scar_export_step_resize_columns", null);
    }

    @Override
    public void visit(ResizeVulnerabilityColumnsEvent event) {
        startStep("scar_export_step_resize_columns", null);
    }

    /**
     * The file is built: the last step starts and the phase ends, the bytes going to the client
     * with the end of the task.
     */
    private void downloading() {
        // The last step starts and is closed at once by finishing the phase.
        startStep("scar_export_step_downloading", null);
        monitor.finishPhase(PhaseType.EXPORT);
    }

    /**
     * Starts a step; when it announces a number of items, each item event adds its share.
     */
    private void startStep(String titleKey, Number items) {
        // The phase is created on demand when the context event did not come first. In that case
        // no expected steps are set.
        if (phase == null) {
            phase = monitor.startPhase(PhaseType.EXPORT, fU.t("scar_export_phase_export"));
        }
        phase.startStep(fU.t(titleKey));
        // This also replaces the previous step's increment, so item events never add a stale
        // share. Example: 200 items give 0.5 each. A null, zero or negative count gives 0, and
        // item events then leave the step unchanged.
        increment = items == null || items.doubleValue() <= 0 ? 0 : 100d / items.doubleValue();
    }

    private void progress() {
        // Item events that arrive before any step has started are ignored.
        if (phase != null) {
            // With no running step, the increment is dropped.
            phase.getRunningStep().ifPresent(s -> s.addProgression(increment));
        }
    }

    /**
     * The number of steps the export runs with this configuration, so that the progression grows
     * evenly from 0 to 100.
     */
    private static int expectedSteps(BomExportConfiguration configuration) {
        // Preparing the data, writing and downloading the file.
        int steps = 3;
        // Examples: XLSX with components and files but no KPIs gives 3+4+2+2 = 11. DOCX with
        // components and KPIs gives 3+3+1+1 = 8. CycloneDX JSON or XML with components gives 4.
        BomExportFormat format = configuration.getExportFormat();
        if (BomExportFormat.XLSX.equals(format)) {
            // Each sheet is filled, then its columns are resized; vulnerabilities and licences are always written.
            steps += 4 + (configuration.isExportComponents() ? 2 : 0) + (configuration.isExportFiles() ? 2 : 0)
                    + (configuration.isExportKpis() ? 1 : 0);
        } else if (BomExportFormat.DOCX.equals(format)) {
            // BOM infos, vulnerabilities and licences are always written.
            steps += 3 + (configuration.isExportComponents() ? 1 : 0) + (configuration.isExportKpis() ? 1 : 0);
        } else if (configuration.isExportComponents()) {
            // Reached by both CycloneDX formats, and by a null format since equals then fails.
            // Only the components step depends on the configuration.
            steps += 1;
        }
        // At least 3, the steps every export runs.
        return steps;
    }
}
