package com.brinorix.sca.scar.server.autoconfiguration;

import com.brinorix.sca.scar.server.SCArApplicationLauncher;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The SCAr application of this context. A restart builds the new context the way
 * SCArApplicationLauncher.main does, from the arguments it is given.
 */
@Configuration
public class ApplicationAutoConfiguration {

    @Bean
    public SCArApplication scarApplication(ConfigurableApplicationContext applicationContext) {
        // headless(false) keeps java.awt.headless false in the new context, as it is on the first
        // start.
        return new SCArApplication(applicationContext,
                args -> new SpringApplicationBuilder(SCArApplicationLauncher.class).headless(false).run(args));
    }

}
