/*
 * Turns a BomBuild into task views. base reports the resulting BOM id and a success flag. monitor
 * reports progress: percent, ordered phase titles, and the currently running phase and step. Both
 * start from view, which copies product, project and version from the build configuration.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildBaseView;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildMonitorView;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildTaskView;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressPhase;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStatus;
import com.brinorix.sca.scar.server.monitoring.domain.ProgressStep;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.util.java.Functions;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Builds {

	public static BomBuildBaseView base(final BomBuild build) {
		// The build id fills both constructor arguments.
		BomBuildBaseView view = view(build, b -> new BomBuildBaseView(b.getId(), b.getId()));
		build.getBuilt()
			.map(VertexUtils::encodeId)
			.ifPresent(view::setBomId);
		// Success means the monitor holds no errors, whatever stage the build has reached.
		view.setSuccess(build.getMonitor().getErrors().isEmpty());
		return view;
	}

	public static BomBuildMonitorView monitor(final BomBuild build) {
		Guards.notNull(build);
		BomBuildMonitorView view = view(build, b -> new BomBuildMonitorView(b.getId(), b.getId()));
		// Each peek stage sets a view field and passes its value on. Phases are ordered by the
		// index of their type in the monitor's phase sequence; null phases and types missing from
		// the sequence get -1 and sort first. For example, with sequence [A, B] and phases of
		// types B then A, titles come out A, B. The chain then picks the first RUNNING phase and
		// the first RUNNING step in it. If none is running, phase and step stay unset while
		// progression and phases are already filled.
		Optional.of(build)
			.map(BomBuild::getMonitor)
			.map(Functions.peek(m -> view.setProgression(m.getPercent())))
			.map(ProgressMonitor::getPhases)
			.map(Functions.peek(ps -> view.setPhases(
				ps.stream()
					.sorted(Comparator.comparing(o -> Optional.ofNullable(o).map(ProgressPhase::getType)
						                       .map(build.getMonitor().getPhaseSequence()::indexOf)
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
	 * Shared by both views so the configuration fields are copied the same way; the constructor
	 * function chooses the concrete view type.
	 */
	private static <BBV extends BomBuildTaskView> BBV view(final BomBuild build, Function<BomBuild, BBV> constructor) {
		BBV toReturn = constructor.apply(build);
		toReturn.setProduct(build.getConfiguration().getProduct());
		toReturn.setProject(build.getConfiguration().getProject());
		toReturn.setVersion(build.getConfiguration().getVersion());
		return toReturn;
	}

	private Builds() {
		throw new AssertionError();
	}

}
