package com.brinorix.sca.scar.server.autoconfiguration.component.orientdb;

import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.configuration.EmbeddedServerConfiguration;
import com.orientechnologies.orient.server.config.OServerNetworkListenerConfiguration;
import com.orientechnologies.orient.server.config.OServerNetworkProtocolConfiguration;
import com.orientechnologies.orient.server.network.protocol.binary.ONetworkProtocolBinary;

import java.util.Optional;

/**
 * Base set-up of the embedded server: the root user (so that the server never asks for one on the
 * console), the database storage, the binary listener the application connects to, and the extra
 * server properties.
 */
public class OSCarBaseConfigurer implements OSCArConfigurer {

    public static final String DEFAULT_DATABASE = "scar";
    private static final String BINARY = "binary";

    @Override
    public void configure(EmbeddedServer server, EmbeddedServerConfiguration configuration) {
        // With no root configured, no user is added here. The "*" gives the root user every server
        // resource.
        Optional.ofNullable(configuration.getRoot())
                .ifPresent(root -> server.addUser(root.getLogin(), root.getPassword(), "*"));

        // Fails (IllegalConfigurationException) when no database with a user is configured
        server.addStorage(DEFAULT_DATABASE, Optional.ofNullable(configuration.getDatabase()));

        final OServerNetworkListenerConfiguration listener = new OServerNetworkListenerConfiguration();
        // This protocol name must equal the name of the protocol configuration added with it
        // below.
        listener.protocol = BINARY;
        // A host or port range left unset keeps the listener's own default. portRange takes a
        // range string such as "2424-2430".
        Optional.ofNullable(configuration.getBinary()).ifPresent(binary -> {
            Optional.ofNullable(binary.getHost()).ifPresent(host -> listener.ipAddress = host);
            Optional.ofNullable(binary.getPorts()).ifPresent(ports -> listener.portRange = ports);
        });
        server.addNetwork(new OServerNetworkProtocolConfiguration(BINARY, ONetworkProtocolBinary.class.getName()), listener);

        // Each entry is added as it stands; a null map adds nothing.
        Optional.ofNullable(configuration.getProperties())
                .ifPresent(properties -> properties.forEach(server::addProperty));
    }
}
