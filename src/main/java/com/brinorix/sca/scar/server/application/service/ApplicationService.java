/*
 * Reads, creates and updates the server's YAML configuration file and keeps the live
 * ScarServerProperties bean in step with it. createAndSaveConfiguration writes the first
 * single-user configuration and creates the owner account. updateConfiguration and
 * updateAuthenticationMode re-read that file and throw NoSuchElementException when the reader
 * returns nothing, so the file must already exist. Every write passes the backup path along with
 * the target path. Only an authentication-mode change restarts the application, and it does so
 * after setting the shared status holder to RESTARTING.
 */
package com.brinorix.sca.scar.server.application.service;

import com.brinorix.sca.scar.server.application.configuration.MutableProperties;
import com.brinorix.sca.scar.server.application.configuration.SamlProperties;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.SsoProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.application.handler.ConfigurationReader;
import com.brinorix.sca.scar.server.application.handler.ConfigurationWriter;
import com.brinorix.sca.scar.server.application.model.response.ServerConfigurationResponse;
import com.brinorix.sca.scar.server.application.transformer.ConfigurationTransformer;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class ApplicationService {

    /**
     * Location of the user configuration file, scar.yml, in the application's default resource
     * folder.
     */
    public static final Path DEFAULT_CONFIGURATION_LOCATION;
    public static final Path DEFAULT_CONFIGURATION_BACKUP_LOCATION;

    static {
        // The converter turns the default resource Path into a String, so the configuration file
        // and its backup resolve to the same folder.
        final String defaultPath = SCArApplication.defaultResourceLocation(Path::toString);
        DEFAULT_CONFIGURATION_LOCATION = Paths.get(defaultPath, "scar.yml");
        DEFAULT_CONFIGURATION_BACKUP_LOCATION = Paths.get(defaultPath, "scar.yml.bck");
    }

    private final SCArApplication scarApplication;
    private final ServerStatusHolder serverStatusHolder;
    /**
     * Live server properties shared with the rest of the application; getConfiguration reports
     * from these, so changes made here show up before any restart.
     */
    private final ScarServerProperties scarServerProperties;
    private final SsoProperties ssoProperties;
    private final ConfigurationReader configurationReader;
    private final ConfigurationWriter configurationWriter;
    private final OwnerWriter ownerWriter;

    /**
     * Builds the view from the in-memory properties, not from the file, so it reflects what the
     * running server uses.
     */
    public ServerConfigurationResponse getConfiguration() {
        return ConfigurationTransformer.from(scarServerProperties, ssoProperties);
    }

    /**
     * Builds a minimal configuration holding only mode, connection type and SAM user. The file is
     * written before the owner account is created, so if the write throws, no account exists and
     * the live properties stay as they were.
     */
    public MutableProperties createAndSaveConfiguration(SamAccountCredentials accountConfig, String password) {
        // SCA settings
        MutableProperties.ScarProperties scar = new MutableProperties.ScarProperties();
        scar.setMode(ApplicationMode.INITIALIZED);
        scar.setConnectionType(ApplicationConnectionType.SINGLE_USER);
        scar.setSamUser(accountConfig);
        MutableProperties.ScaProperties sca = new MutableProperties.ScaProperties();
        sca.setScar(scar);
        // SCAR general settings
        MutableProperties config = new MutableProperties();
        config.setSca(sca);

        this.configurationWriter.write(config, DEFAULT_CONFIGURATION_LOCATION,
                DEFAULT_CONFIGURATION_BACKUP_LOCATION);
        this.ownerWriter.createOwnerAccount(accountConfig.getEmail(), password);
        // Update current server configuration until restart
        scarServerProperties.setMode(ApplicationMode.INITIALIZED);
        scarServerProperties.setConnectionType(ApplicationConnectionType.SINGLE_USER);
        scarServerProperties.setSamUser(accountConfig);
        return config;
    }

    /**
     * The Optional chain stops quietly if sca, scar or samUser is missing in the file: nothing is
     * written, the live properties stay as they were, and the unchanged config is still returned.
     */
    public MutableProperties updateConfiguration(SamAccountCredentials accountConfig) {
        final MutableProperties config = this.configurationReader
                .readUserConfiguration(DEFAULT_CONFIGURATION_LOCATION, MutableProperties.class).orElseThrow();
        Optional.of(config)
                .map(MutableProperties::getSca)
                .map(MutableProperties.ScaProperties::getScar)
                .map(MutableProperties.ScarProperties::getSamUser)
                .ifPresent(u -> {
                    // Update id & key
                    u.setId(accountConfig.getId());
                    // Only the id and secret key are copied, so the email and other stored fields
                    // of the SAM user keep their file values.
                    u.setSecretKey(accountConfig.getSecretKey());
                    // Write configuration
                    this.configurationWriter.write(config, DEFAULT_CONFIGURATION_LOCATION,
                            DEFAULT_CONFIGURATION_BACKUP_LOCATION);
                    // The live properties receive the user object read from the file, not the
                    // argument, so they match what was just written.
                    scarServerProperties.setSamUser(u);
                });
        return config;
    }

    /**
     * Change the authentication mode of the application. It involves changing the configuration
     *
     * @param connectionType   New connection type
     * @param samlMetadataUrl Optional SAML metadata url
     */
    public void updateAuthenticationMode(ApplicationConnectionType connectionType, String samlMetadataUrl) {
        final MutableProperties config = this.configurationReader
                .readUserConfiguration(DEFAULT_CONFIGURATION_LOCATION, MutableProperties.class).orElseThrow();
        // Tracks whether anything changed, so the file is rewritten and the server restarted only
        // on a real change.
        boolean update = false;
        // Connection type value update
        final MutableProperties.ScarProperties scarProps = config.getSca().getScar();
        // Example: stored SINGLE_USER and requested SAML_USER sets the new type and attaches a
        // fresh SamlProperties holding the given URL. Moving from SAML_USER back to SINGLE_USER
        // changes only the type and leaves the existing SAML block in place.
        if (!scarProps.getConnectionType().equals(connectionType)) {
            scarProps.setConnectionType(connectionType);
            if (ApplicationConnectionType.SAML_USER.equals(connectionType)) {
                // switch to SSO -> create the SSO object
                SamlProperties samlConfig = new SamlProperties();
                samlConfig.setMetadataLocation(samlMetadataUrl);
                scarProps.setSaml(samlConfig);
            }
            update = true;
        } else if (ApplicationConnectionType.SAML_USER.equals(connectionType) &&
                // Already on saml but different url provided
                !samlMetadataUrl.equals(scarProps.getSaml().getMetadataLocation())) {
            scarProps.getSaml().setMetadataLocation(samlMetadataUrl);
            update = true;
        }
        // Unlike the other update methods, this one leaves the live properties alone and restarts
        // the application after writing.
        if (update) {
            // Write the new configuration
            this.configurationWriter.write(config, DEFAULT_CONFIGURATION_LOCATION,
                    DEFAULT_CONFIGURATION_BACKUP_LOCATION);
            // Restart server
            restartServer();
        }
    }

    /**
     * The status is set before restart is called, so anything reading the holder sees RESTARTING
     * while the restart runs.
     */
    private void restartServer() {
        this.serverStatusHolder.setStatus(ServerStatusHolder.ServerStatus.RESTARTING);
        this.scarApplication.restart();
    }

    public ApplicationService(SCArApplication scarApplication,
                              ServerStatusHolder serverStatusHolder,
                              ScarServerProperties scarServerProperties,
                              SsoProperties ssoProperties,
                              ConfigurationReader configurationReader,
                              ConfigurationWriter configurationWriter,
                              OwnerWriter ownerWriter) {
        this.scarApplication = scarApplication;
        this.serverStatusHolder = serverStatusHolder;
        this.scarServerProperties = scarServerProperties;
        this.ssoProperties = ssoProperties;
        this.configurationReader = configurationReader;
        this.configurationWriter = configurationWriter;
        this.ownerWriter = ownerWriter;
    }

}
