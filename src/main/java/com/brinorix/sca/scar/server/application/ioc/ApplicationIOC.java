/*
 * Spring configuration that wires the application layer. It provides a supplier and factory for
 * WebClient builders, one shared YAML instance used by both the configuration reader and the
 * writer, a launcher for all ConfigurationMigration beans, and the ApplicationService built from
 * these and beans defined elsewhere.
 */
package com.brinorix.sca.scar.server.application.ioc;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.SsoProperties;
import com.brinorix.sca.scar.server.application.handler.ConfigurationReader;
import com.brinorix.sca.scar.server.application.handler.ConfigurationWriter;
import com.brinorix.sca.scar.server.application.handler.WebClientFactory;
import com.brinorix.sca.scar.server.application.launcher.ConfigurationMigration;
import com.brinorix.sca.scar.server.application.launcher.ConfigurationMigrationLauncher;
import com.brinorix.sca.scar.server.application.service.ApplicationService;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launcher;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Configuration
public class ApplicationIOC {

    /**
     * The lambda looks up WebClient.Builder in the context on each get call, not once at startup.
     * If that bean is prototype-scoped, every client built by the factory gets its own builder and
     * does not share mutations with other clients.
     */
    @Bean
    public BaseWebClientSupplier webClientSupplier(ApplicationContext applicationContext) {
        return () -> applicationContext.getBean(WebClient.Builder.class);
    }

    @Bean
    public WebClientFactory webClientFactory(BaseWebClientSupplier webClientSupplier) {
        return new WebClientFactory(webClientSupplier);
    }

    /**
     * Block flow style writes nested maps and lists as indented lines instead of inline braces and
     * brackets. Because this one instance is injected into both the reader and the writer, files
     * are written and read back with the same settings.
     */
    @Bean
    public Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setPrettyFlow(true);
        return new Yaml(dumperOptions);
    }

    @Bean
    public ConfigurationReader configurationReader(Yaml yaml) {
        return new ConfigurationReader(yaml);
    }

    @Bean
    public ConfigurationWriter configurationWriter(ObjectMapper objectMapper, Yaml yaml) {
        return new ConfigurationWriter(objectMapper, yaml);
    }

    /**
     * Spring injects every ConfigurationMigration bean into this list in whatever order it
     * chooses. The launcher sorts them itself before running them.
     */
    @Bean
    public Launcher configurationMigrationLauncher(List<ConfigurationMigration> migrations) {
        return new ConfigurationMigrationLauncher(migrations);
    }

    /**
     * The reader and writer passed here are the beans defined above. Application and server
     * status, properties and the owner writer come from other configurations.
     */
    @Bean
    public ApplicationService applicationService(SCArApplication scarApplication,
                                                 ServerStatusHolder serverStatusHolder,
                                                 ScarServerProperties scarServerProperties,
                                                 SsoProperties ssoConfiguration,
                                                 ConfigurationReader configurationReader,
                                                 ConfigurationWriter configurationWriter,
                                                 OwnerWriter ownerWriter) {
        return new ApplicationService(scarApplication,
                serverStatusHolder,
                scarServerProperties,
                ssoConfiguration,
                configurationReader,
                configurationWriter,
                ownerWriter);
    }
}
