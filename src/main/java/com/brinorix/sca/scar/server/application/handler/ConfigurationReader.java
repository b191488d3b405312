/*
 * Loads a YAML file into an instance of the requested class using the injected SnakeYAML parser.
 */
package com.brinorix.sca.scar.server.application.handler;

import com.brinorix.sca.util.java.exception.Exceptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.yaml.snakeyaml.Yaml;

public class ConfigurationReader {

    private final Yaml yaml;

    public ConfigurationReader(Yaml yaml) {
        this.yaml = yaml;
    }

    /**
     * Returns empty for a null path, a missing file, or YAML that loads as null. A read failure is
     * not turned into an empty result; it is rethrown through Exceptions.wrap.
     */
    public <CONFIG> Optional<CONFIG> readUserConfiguration(Path location, Class<CONFIG> clazz) {
        if (location != null && Files.exists(location)) {
            try (BufferedReader reader = Files.newBufferedReader(location)) {
                return Optional.ofNullable(yaml.loadAs(reader, clazz));
            } catch (IOException e) {
                throw Exceptions.wrap(e);
            }
        }
        return Optional.empty();
    }

}
