/*
 * Runs every ConfigurationMigration bean once when the application launches, sorted by their
 * Spring order annotations.
 */
package com.brinorix.sca.scar.server.application.launcher;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;

import java.util.List;

import javax.annotation.Priority;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

@Priority(10)
public class ConfigurationMigrationLauncher extends NoDestroyLauncher {

    private final List<ConfigurationMigration> migrations;

    public ConfigurationMigrationLauncher(List<ConfigurationMigration> migrations) {
        this.migrations = migrations;
    }

    @Override
    public void launch() {
        // AnnotationAwareOrderComparator ranks by Ordered, @Order or @Priority, with lower values
        // first and unordered entries last. Sorting the stream leaves the injected list untouched.
        // An exception from one migration skips all later ones.
        migrations.stream().sorted(AnnotationAwareOrderComparator.INSTANCE).forEach(ConfigurationMigration::migrate);
    }
}
