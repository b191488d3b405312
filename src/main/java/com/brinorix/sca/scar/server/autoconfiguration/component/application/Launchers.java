/*
 * Composite Launcher that starts each given launcher in Spring order on launch and, on destroy,
 * tears down in the same order only those that are not NoDestroyLauncher instances. Failures
 * thrown by a launcher's launch are handed to Exceptions::wrap.
 */
package com.brinorix.sca.scar.server.autoconfiguration.component.application;

import com.brinorix.sca.util.java.Consumers;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public class Launchers implements Launcher {

	private static final Logger LOGGER = SCALoggerFactory.getLogger( Launchers.class );

	private final List<Launcher> launchers;
	private final List<Launcher> stoppableLaunchers;

	public Launchers(List<Launcher> launchers) {
		this.launchers = launchers;
		// The filtering happens once, here; launch still iterates the full list, so
		// NoDestroyLauncher instances are started but never destroyed.
		this.stoppableLaunchers = launchers.stream()
		.filter( Predicates.negate( NoDestroyLauncher.class::isInstance ) )
		.collect( Collectors.toList() );
	}

	@Override
	public void launch() throws Exception {
		// AnnotationAwareOrderComparator honours @Order and Ordered with lower values first, and
		// peek logs each launcher just before it runs.
		launchers.stream()
				.sorted( AnnotationAwareOrderComparator.INSTANCE )
				.peek( launcher -> LOGGER.info( String.format( "Start launcher %s", launcher.getClass().getName() ) ) )
				.forEach( Consumers.forwardThrowable( Launcher::launch, Exceptions::wrap ) );
	}

	@Override
	public void destroy() {
		stoppableLaunchers.stream()
				.sorted( AnnotationAwareOrderComparator.INSTANCE )
				.peek( launcher -> LOGGER.info( String.format( "Destroy launcher %s", launcher.getClass().getName() ) ) )
				.forEach( Launcher::destroy );
	}
}
