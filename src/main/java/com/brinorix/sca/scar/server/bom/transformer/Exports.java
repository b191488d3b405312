/*
 * Turns a BomExport into task views. base reports the filename, data and success flag. monitor
 * reports percent, ordered phase titles, and the running phase and step. Both start from view,
 * which copies product, project and version from the export configuration.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.model.export.BomExportBaseView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportMonitorView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportTaskView;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressPhase;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStatus;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStep;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.java.Functions;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Exports {

	public static BomExportBaseView base(final BomExport export) {
		// The export id fills both constructor arguments.
		BomExportBaseView view = view(export, e -> new BomExportBaseView(e.getId(), e.getId()));
		// Filename and data are set only when the export already holds them.
		export.getFilename().ifPresent(view::setFilename);
		export.getData().ifPresent(view::setData);
		// Success means the monitor holds no errors, whatever stage the export has reached.
		view.setSuccess(export.getMonitor().getErrors().isEmpty());
		return view;
	}

	public static BomExportMonitorView monitor(final BomExport export) {
		Guards.notNull(export);
		BomExportMonitorView view = view(export, e -> new BomExportMonitorView(e.getId(), e.getId()));
		// Same steps as the build monitor, using Opt. Phase titles are sorted by the index of
		// their type in the phase sequence, with -1 for null or unknown types. The first RUNNING
		// phase and then its first RUNNING step give phase and step, which stay unset when nothing
		// is running.
		Opt.of(export)
			.map(BomExport::getMonitor)
			.map(Functions.peek(m -> view.setProgression(m.getPercent())))
			.map(ProgressMonitor::getPhases)
			.map(Functions.peek(ps -> view.setPhases(
				ps.stream()
					.sorted(Comparator.comparing(o -> Opt.ofNullable(o).map(ProgressPhase::getType)
						                       .map(export.getMonitor().getPhaseSequence()::indexOf)
						                       .orElse(-1)))
					.map(ProgressPhase::getTitle)
					.collect(Collectors.toCollection(LinkedList::new)))))
			.flatMap(ps -> ps.stream()
				               .filter(p -> ProgressStatus.RUNNING.equals(p.getStatus()))
				               .findFirst())
			.map(Functions.peek(p -> view.setPhase(p.getTitle())))
			.flatMap(p -> p.getSteps()
				              .stream()
				              .filter(s -> ProgressStatus.RUNNING.equals(s.getStatus()))
				              .findFirst())
			.map(ProgressStep::getTitle)
			.ifPresent(view::setStep);
		return view;
	}

	/**
	 * Generic over the view type so base and monitor share the configuration copying; the
	 * constructor function builds the concrete view.
	 */
	private static <BBV extends BomExportTaskView> BBV view(final BomExport export, Function<BomExport, BBV> constructor) {
		BBV toReturn = constructor.apply(export);
		toReturn.setProduct(export.getConfiguration().getProduct());
		toReturn.setProject(export.getConfiguration().getProject());
		toReturn.setVersion(export.getConfiguration().getVersion());
		return toReturn;
	}

	private Exports() {
		throw new AssertionError();
	}

}
