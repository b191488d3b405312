/*
 * Replaces a configuration file with a YAML dump of a properties object, keeping a temporary
 * backup so that a failed write can be restored. write first clears any stale backup, then copies
 * the current file to the backup and deletes the original. It then converts the properties to a
 * map with Jackson, drops entries with null values and dumps the rest with SnakeYAML. If any step
 * fails, rollback copies the backup over the target, and the backup is deleted at the end either
 * way.
 */
package com.brinorix.sca.scar.server.application.handler;

import com.brinorix.sca.scar.server.application.configuration.MutableProperties;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class ConfigurationWriter {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(ConfigurationWriter.class);

    private final ObjectMapper serializer;
    private final Yaml yaml;

    public ConfigurationWriter(ObjectMapper serializer, Yaml yaml) {
        this.serializer = serializer;
        this.yaml = yaml;
    }

    /**
     * Both paths must be non-null. A null properties object still deletes an existing target and
     * writes nothing in its place, because dataToDump is then empty.
     */
    public void write(MutableProperties desktopConfiguration, Path toWrite, Path toBackup) {
        Path path = Guards.notNull(toWrite, Suppliers.illegalArgument("Path file is mandatory"));
        Path backup = Guards.notNull(toBackup, Suppliers.illegalArgument("Backup path is mandatory"));
        try {
            // Clearing a leftover backup first matters when the target does not exist yet.
            // Otherwise a failed write would let rollback restore a stale backup from an earlier
            // call.
            Files.deleteIfExists(backup);
        } catch (Throwable e) {
            throw Exceptions.wrap(e);
        }
        try {
            if (Files.exists(path)) {
                Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING);
                // From here until the dump completes, the target is absent and the backup holds
                // the only copy of the previous content.
                Files.delete(path);
            }
            // null values are left out of the dumped YAML
            Optional<Map<Object, Object>> dataToDump = Optional
                    .ofNullable(desktopConfiguration)
                    .map(c -> (Map<Object, Object>) serializer.convertValue(c, Map.class))
                    .map(Map::entrySet)
                    .map(entries -> entries
                            .stream()
                            .filter(entry -> Optional.ofNullable(entry.getValue()).isPresent())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            if (dataToDump.isPresent()) {
                try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    yaml.dump(dataToDump.get(), writer);
                }
            }
        } catch (Throwable exception) {
            // The raw arguments are passed here, but they equal path and backup, which were
            // already checked for null above.
            rollback(toWrite, toBackup);
            LOGGER.error("fail to write configuration", exception);
            throw Exceptions.wrap(exception);
        } finally {
            // Runs after a success and after a rollback alike, so the backup does not outlive a
            // normal or rolled-back call.
            deleteIfExists(backup);
        }
    }

    private void rollback(Path toWrite, Path toBackup) {
        try {
            if (Files.exists(toBackup)) {
                Files.copy(toBackup, toWrite, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOGGER.error("fail to rollback configuration");
            // The error line above carries no exception. The stack trace is logged only when debug
            // logging is enabled.
            Optional.of(LOGGER)
                    .filter(Logger::isDebugEnabled)
                    .ifPresent(l -> l.debug("", t));
            throw Exceptions.wrap(t);
        }
    }

    private void deleteIfExists(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }

}
