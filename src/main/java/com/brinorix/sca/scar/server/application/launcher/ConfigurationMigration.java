package com.brinorix.sca.scar.server.application.launcher;

/**
 * One upgrade step of the user configuration, run at start by the ConfigurationMigrationLauncher in
 * @Order/@Priority order.
 */
public interface ConfigurationMigration {

    void migrate();
}
