/*
 * Registers a startup launcher that opens the system browser at the server URL. The URL is built
 * by Browsers from the SCAr and web server properties, and the browser opens only when openBrowser
 * is set. The launcher extends NoDestroyLauncher and adds no cleanup of its own.
 */
package com.brinorix.sca.scar.server.autoconfiguration;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.autoconfiguration.util.Browsers;
import com.brinorix.sca.util.browser.SystemBrowsers;

import java.util.Optional;

import javax.annotation.Priority;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesktopAutoConfiguration {

    @Bean
    public DesktopBrowserLauncher DesktopBrowserLauncher(
            ScarServerProperties scarServerProperties,
            ServerProperties serverProperties) {
        return new DesktopBrowserLauncher(scarServerProperties, serverProperties);
    }

    /**
     * Carries priority 100, against 0 on the tray icon launcher.
     */
    @Priority(100)
    public static class DesktopBrowserLauncher extends NoDestroyLauncher {

        private final ScarServerProperties scarServerProperties;
        private final ServerProperties serverProperties;

        public DesktopBrowserLauncher(ScarServerProperties scarServerProperties,
                                      ServerProperties serverProperties) {
            this.scarServerProperties = scarServerProperties;
            this.serverProperties = serverProperties;
        }

        @Override
        public void launch() {
            // When isOpenBrowser is false the filter empties the Optional, so no URL is built and
            // no browser is opened. The URL is computed at launch time, so it uses the property
            // values current at that moment.
            Optional.of(scarServerProperties)
                    .filter(ScarServerProperties::isOpenBrowser)
                    .map(c -> Browsers.buildURL(scarServerProperties, serverProperties))
                    .ifPresent(SystemBrowsers::open);
        }

    }

}
