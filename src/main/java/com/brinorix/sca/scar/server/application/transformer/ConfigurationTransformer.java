/*
 * Turns the live server properties into the configuration response. Mode and home folder are
 * always filled in. The connection type is added only once the mode is INITIALIZED, and the SSO
 * properties only when that type is SAML_USER. Otherwise those fields stay unset in the response.
 */
package com.brinorix.sca.scar.server.application.transformer;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.SsoProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.application.model.response.ServerConfigurationResponse;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;

import org.jetbrains.annotations.NotNull;

public class ConfigurationTransformer {

    /**
     * Static-only helper: the constructor throws even when it is reached through reflection.
     */
    private ConfigurationTransformer() {
        throw new AssertionError();
    }

    @NotNull
    public static ServerConfigurationResponse from(@NotNull ScarServerProperties scarServerProperties,
                                                   SsoProperties ssoProperties) {
        final ServerConfigurationResponse view = new ServerConfigurationResponse();
        final ApplicationMode mode = scarServerProperties.getMode();
        // The mode must be non-null, since calling toString on it would otherwise throw a
        // NullPointerException.
        view.setMode(mode.toString());
        view.setHomeFolder(SCArApplication.getHomeFolder());
        if (ApplicationMode.INITIALIZED.equals(mode)) {
            view.setConnectionType(scarServerProperties.getConnectionType().name());
            // SSO settings are exposed only for SAML connections; SINGLE_USER responses carry
            // none.
            if (scarServerProperties.getConnectionType().equals(ApplicationConnectionType.SAML_USER)) {
                view.setSso(ssoProperties);
            }
        }
        return view;
    }

}
