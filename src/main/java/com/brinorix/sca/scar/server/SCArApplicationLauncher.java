package com.brinorix.sca.scar.server;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Entry point of the SCAr backend application.
 *
 * @see SCArApplication
 * @see SpringBootApplication
 */
@SpringBootApplication
public class SCArApplicationLauncher {

    /**
     * Logger for the launch arguments; the debug message is only built when debug logging is
     * enabled.
     */
    private static final Logger LOGGER = SCALoggerFactory.getLogger(SCArApplicationLauncher.class);

    /**
     * Launch the SCAr application by building it from its component and starting it
     * @param args optional arguments
     * @see SpringApplicationBuilder
     */
    public static void main(String[] args) {
        // Set the application's home folder from the "server.data=" argument, if any
        Arrays.stream(args).filter(arg -> arg.contains("server.data=")).findFirst().map(s -> s.split("=")[1]).ifPresent(SCArApplication::setHomeFolder);

        // Build the default configuration location path
        final Path defaultLocation = SCArApplication.defaultResourceLocation(Path::toAbsolutePath);

        // Adds some arguments to customize the Spring Boot loading:
        //   - force the default configuration location
        //   - force the client configuration file name to scar.* (i.e. scar.yml)
        //   - force the client configuration location to the default location and classpath
        final Stream<String> builtArgs = Stream.of(
                "--scar.config.location=%s".formatted(defaultLocation.toString()),
                "--spring.config.name=scar",
                "--spring.config.location=classpath:application-default.yml,optional:%s".formatted(defaultLocation.resolve("scar.yml"))
        );
        // Concat the provided arguments and the built ones
        final String[] completeArgs = Stream.concat(Arrays.stream(args), builtArgs).toArray(String[]::new);

        // Debug log
        Optional.of(LOGGER)
                .filter(Logger::isDebugEnabled)
                .ifPresent(l -> l.debug("SCAr is launched with these arguments: %s".formatted(String.join(" | ", completeArgs))));

        // Build the application
        final ConfigurableApplicationContext applicationContext = new SpringApplicationBuilder(SCArApplicationLauncher.class)
                .headless(false)
                .run(completeArgs);
        // Start it
        Optional.ofNullable(applicationContext).map(ap -> ap.getBean(SCArApplication.class)).ifPresent(SCArApplication::start);
    }

}
