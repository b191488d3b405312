/*
 * Starts an embedded OrientDB server, but only when OServer is on the classpath and
 * sca.scar.orientdb.server.enabled is true. It is processed after StarterAutoConfiguration. It
 * binds server and client settings from their property prefixes and supplies an ObjectMapper and
 * an OServer unless the application defines its own. It then wraps the OServer in an
 * EmbeddedServer and runs every OSCArConfigurer bean against it with the bound server settings.
 * The server is started while that bean is being created, so a start failure fails context
 * startup.
 */
package com.brinorix.sca.scar.server.autoconfiguration;

import com.brinorix.sca.scar.server.autoconfiguration.component.orientdb.OSCArConfigurer;
import com.brinorix.sca.scar.server.autoconfiguration.component.orientdb.OSCarBaseConfigurer;
import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.configuration.EmbeddedServerConfiguration;
import com.brinorix.sca.scar.server.orientdb.configuration.OrientDBClientConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.OServerMain;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Autoconfiguration for OSCAr embedded server
 *
 */
@Configuration
@ConditionalOnClass(OServer.class)
@AutoConfigureAfter(StarterAutoConfiguration.class)
@ConditionalOnProperty(prefix = "sca.scar.orientdb.server", name = "enabled", havingValue = "true")
public class OSCArEmbeddedServerAutoConfiguration {

    /**
     * Default Embedded OrientDB Server configuration bind on sca.scar.orientdb.server
     *
     * @return OrientDb Server Configuration
     */
    @Bean
    @ConditionalOnMissingBean
    @ConfigurationProperties(prefix = "sca.scar.orientdb.server")
    public EmbeddedServerConfiguration orientdbConfiguration() {
        return new EmbeddedServerConfiguration();
    }

    /**
     * Client settings are bound from sca.scar.orientdb.client. An application-defined
     * OrientDBClientConfiguration bean replaces this one.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConfigurationProperties(prefix = "sca.scar.orientdb.client")
    public OrientDBClientConfiguration orientdbClientConfiguration() {
        return new OrientDBClientConfiguration();
    }

    /**
     * A plain ObjectMapper, created only when no other ObjectMapper bean exists in the context.
     */
    @Bean
    @ConditionalOnMissingBean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    @Bean
    @ConditionalOnMissingBean
    public OServer oServer() throws Exception {
        // The home directory is set as a JVM-wide system property before OServerMain.create, so it
        // is already in place when the server instance is built.
        System.setProperty("ORIENTDB_HOME", EmbeddedServer.DEFAULT_HOME_DIRECTORY.toString());
        return OServerMain.create();
    }

    @Bean
    public EmbeddedServer orientdbServer(OServer server,
                                         EmbeddedServerConfiguration configuration,
                                         List<OSCArConfigurer> configurers) throws Exception {
        // The same default home directory is passed here as in ORIENTDB_HOME, so both point at one
        // location.
        final EmbeddedServer embeddedServer = new EmbeddedServer(server, EmbeddedServer.DEFAULT_HOME_DIRECTORY);
        // All configurers run, in the injected list order, before start. The list always contains
        // at least basicConfigurer.
        configurers.forEach(c -> c.configure(embeddedServer, configuration));
        embeddedServer.start();
        return embeddedServer;
    }

    /**
     * Primary only decides which bean is chosen when a single OSCArConfigurer is injected; list
     * injection such as orientdbServer still receives all of them.
     */
    @Primary
    @Bean
    public OSCArConfigurer basicConfigurer() {
        return new OSCarBaseConfigurer();
    }

}
