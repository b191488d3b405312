package com.brinorix.sca.scar.server.autoconfiguration.component.orientdb;

import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.configuration.EmbeddedServerConfiguration;

/**
 * Fills the embedded server (users, storages, network, properties) before it starts.
 */
public interface OSCArConfigurer {

    void configure(EmbeddedServer server, EmbeddedServerConfiguration configuration);
}
