/*
 * Registers a launcher that shows a system tray icon for the running server. The icon links to the
 * server URL and is given the application context and the disconnect broadcaster. The URL is built
 * once, when the launcher is constructed. If the icon cannot be created, launch swallows the
 * failure and the server runs without one, and destroy removes the icon only if it exists.
 */
package com.brinorix.sca.scar.server.autoconfiguration;

import com.brinorix.sca.scar.server.api.handler.DisconnectBroadcaster;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launcher;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArTrayIcon;
import com.brinorix.sca.scar.server.autoconfiguration.util.Browsers;

import javax.annotation.Priority;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemTrayAutoConfiguration {

    @Bean
    public TrayIconLauncher trayIconLauncher(
            ConfigurableApplicationContext applicationContext,
            ScarServerProperties scarServerProperties,
            ServerProperties serverProperties,
            DisconnectBroadcaster disconnectBroadcaster) {
        return new TrayIconLauncher(applicationContext, scarServerProperties, serverProperties, disconnectBroadcaster);
    }

    /**
     * Carries priority 0, against 100 on the desktop browser launcher.
     */
    @Priority(0)
    public static class TrayIconLauncher implements Launcher {

        private final ConfigurableApplicationContext applicationContext;
        private final String url;
        private final DisconnectBroadcaster disconnectBroadcaster;

        /**
         * Stays null until launch succeeds in creating the icon; destroy relies on that.
         */
        private SCArTrayIcon trayIcon;

        public TrayIconLauncher(
                ConfigurableApplicationContext applicationContext,
                ScarServerProperties scarServerProperties,
                ServerProperties serverProperties,
                DisconnectBroadcaster disconnectBroadcaster) {
            this.applicationContext = applicationContext;
            this.disconnectBroadcaster = disconnectBroadcaster;
            this.url = Browsers.buildURL(scarServerProperties, serverProperties);
        }

        @Override
        public void launch() throws Exception {
            // Both Exception and Error are caught, so even an Error thrown while building the icon
            // does not stop launch, and the field stays null.
            try {
                trayIcon = new SCArTrayIcon(applicationContext, url, disconnectBroadcaster);
            } catch (Exception | Error e) {
                // Tray icon could not be created, run without it
            }
        }

        @Override
        public void destroy() {
            // The null check covers both a failed launch and destroy being called before launch.
            if (trayIcon != null) {
                trayIcon.remove();
            }
        }
    }

}
