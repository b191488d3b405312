/*
 * Drives application startup. start runs the context's Launchers bean, restarts on a
 * Launcher.RestartException, and exits with status 1 on any other failure. A restart closes the
 * current context and builds a new one through the starter function on a separate non-daemon
 * thread, then starts a fresh SCArApplication on it. The static home folder decides where
 * defaultResourceLocation creates and resolves the resource directory.
 */
package com.brinorix.sca.scar.server.autoconfiguration.component.application;

import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.Consumers;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

public class SCArApplication {

	private static final Logger LOGGER = SCALoggerFactory.getLogger( SCArApplication.class );

	/**
	 * This is a shared static default, so changing it affects every later defaultResourceLocation
	 * call.
	 */
	private static String homeFolder = ".scar";

	public static String getHomeFolder() {
		return homeFolder;
	}

	public static void setHomeFolder(String homeFolder) {
		SCArApplication.homeFolder = homeFolder;
	}

	/**
	 * An absolute home folder is used as is and is created with its parents if missing. A relative
	 * one is resolved against the user.home system property and created with createDirectory,
	 * which needs the parent to exist; for example, ".scar" with user.home /home/u gives
	 * /home/u/.scar. An unset user.home or a null result from transform ends in
	 * IllegalStateException.
	 */
	public static <R> R defaultResourceLocation(Function<Path, R> transform) {
		return Paths.get( homeFolder ).isAbsolute() ?
		       Optional.of( Paths.get( homeFolder ) )
				       .map( Functions.peek( path -> Optional.of( path )
						       .filter( file -> Files.notExists( file ) )
						       .ifPresent( Consumers.forwardThrowable( Files::createDirectories ) ) ) )
				       .map( Args.notNull( transform ) )
				       .orElseThrow( IllegalStateException::new ) :
		       Optional.ofNullable( System.getProperty( "user.home" ) )
				       .map( Paths::get )
				       .map( p -> p.resolve( homeFolder ) )
				       .map( Functions.peek( path -> Optional.of( path )
						       .filter( file -> Files.notExists( file ) )
						       .ifPresent( Consumers.forwardThrowable( Files::createDirectory ) ) ) )
				       .map( Args.notNull( transform ) )
				       .orElseThrow( IllegalStateException::new );
	}

	private final ConfigurableApplicationContext applicationContext;

	private final Function<String[], ConfigurableApplicationContext> starter;

	public SCArApplication(ConfigurableApplicationContext applicationContext,
	                       Function<String[], ConfigurableApplicationContext> starter) {
		this.applicationContext = applicationContext;
		this.starter = starter;
	}

	/**
	 * A RestartException triggers an asynchronous restart, while any other exception is logged and
	 * shuts this context down with exit code 1.
	 */
	public void start() {
		try {
			executeLaunchers( applicationContext );
		} catch( Launcher.RestartException exception ) {
			restart();
		} catch( Exception other ) {
			LOGGER.error( "Failed to launch application", other );
			exit();
		}
	}

	public void restart() {
		final ApplicationArguments args = applicationContext.getBean( ApplicationArguments.class );
		final Stream<String> argsStr = Objects.nonNull( args.getSourceArgs() ) ?
		                               Arrays.stream( args.getSourceArgs() ) :
		                               Stream.empty();
		// Drops every argument mentioning sca.scar.openBrowser and appends one set to false, so
		// [--a, --sca.scar.openBrowser=true] becomes [--a, --sca.scar.openBrowser=false].
		final String[] sourceArgs = Stream.concat(
				argsStr.filter( s -> !s.contains( "sca.scar.openBrowser" ) ),
				Stream.of( "--sca.scar.openBrowser=false" ) )
		                                  .toArray( String[]::new );

		// Order matters: beforeClose runs while the old context is open, and closing it publishes
		// ContextClosedEvent, which fires the Launchers destroy listener from executeLaunchers.
		// After that, afterRestart sees the new context before its launchers run.
		final Thread restartSpringBoot = new Thread( () -> {
			beforeClose();
			applicationContext.close();
			final ConfigurableApplicationContext configurableApplicationContext = starter.apply( sourceArgs );
			afterRestart( configurableApplicationContext );
			new SCArApplication( configurableApplicationContext, starter ).start();
		} );
		// The thread is non-daemon so the JVM stays alive between closing the old context and
		// starting the new one.
		restartSpringBoot.setDaemon( false );
		restartSpringBoot.start();
	}

	protected void exit() {
		// The exit code generator returns 1 to mark the failed launch.
		SpringApplication.exit( applicationContext, () -> 1 );
	}

	protected ConfigurableApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Subclass hook called on the restart thread with the new context before its launchers start;
	 * the default does nothing.
	 */
	protected void afterRestart(ConfigurableApplicationContext newApplicationContext) {}

	/**
	 * Subclass hook called on the restart thread just before the old context is closed; the
	 * default does nothing.
	 */
	protected void beforeClose() {}

	/**
	 * Registers the destroy listener before launching, so launchers are torn down whenever this
	 * context closes, including on restart. A null context does nothing, and exceptions leaving
	 * launch reach the handlers in start.
	 */
	private void executeLaunchers(final ConfigurableApplicationContext setApplicationContext) {
		Optional.ofNullable( setApplicationContext )
				.map( ctxt -> ctxt.getBean( Launchers.class ) )
				.map( Functions.peek( launchers -> Objects.requireNonNull( setApplicationContext ).addApplicationListener(
				(ContextClosedEvent event) -> launchers.destroy() ) ) )
				.ifPresent( Consumers.forwardThrowable( Launchers::launch, Exceptions::wrap ) );
	}
}
