/*
 * At launch, opens the system browser on OrientDB Studio when the embedded server configuration
 * asks for it. The URL is built from the address of the server's HTTP database listener, with a
 * fixed local default.
 */
package com.brinorix.sca.scar.server.orientdb;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.orientdb.configuration.EmbeddedServerConfiguration;
import com.brinorix.sca.scar.server.orientdb.configuration.StudioConfiguration;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.browser.SystemBrowsers;
import com.brinorix.sca.util.java.exception.IllegalConfigurationException;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.network.OServerNetworkListener;
import com.orientechnologies.orient.server.network.protocol.http.ONetworkProtocolHttpDb;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Priority;

@Priority(100)
public class StudioLauncher extends NoDestroyLauncher {

    private final EmbeddedServer server;
    private final EmbeddedServerConfiguration configuration;

    public StudioLauncher(EmbeddedServer server, EmbeddedServerConfiguration configuration) {
        // Null arguments fail at construction with IllegalConfigurationException.
        this.server = Guards.notNull(server, IllegalConfigurationException::new);
        this.configuration = Guards.notNull(configuration, IllegalConfigurationException::new);
    }

    @Override
    public void launch() {
        // Nothing happens when there is no studio configuration or when isOpenBrowser is false. In
        // either case the URL is not even built.
        Opt.of(configuration)
                .map(EmbeddedServerConfiguration::getStudio)
                .filter(StudioConfiguration::isOpenBrowser)
                .map(c -> buildURL())
                .ifPresent(this::open);
    }

    protected void open(String url) {
        Opt.ofBlankString(url).ifPresent(SystemBrowsers::open);
    }

    private String buildURL() {
        // An AtomicReference holds the address because the listener lambda cannot reassign a local
        // variable. It starts at "localhost:2480".
        AtomicReference<String> httpAddress = new AtomicReference<>("localhost:2480");

        // The address of the HTTP listener replaces the default one
        Opt.of(server)
                .map(EmbeddedServer::getServer)
                .map(OServer::getNetworkListeners)
                .orElseGet(ArrayList::new)
                .forEach((OServerNetworkListener listener) -> {
                    // Listeners are matched by the class name of their protocol type. If several
                    // listeners use the HTTP database protocol, the last one visited wins.
                    if (listener.getProtocolType().getName().equals(ONetworkProtocolHttpDb.class.getName())) {
                        httpAddress.set(listener.getListeningAddress(true));
                    }
                });

        return String.format("http://%s/studio/index.html", httpAddress.get());
    }

}
