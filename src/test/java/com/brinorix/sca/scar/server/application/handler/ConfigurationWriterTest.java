/*
 * Checks that ConfigurationWriter leaves an existing scar.yml unchanged, with no backup left
 * behind, when writing the new configuration fails. A Yaml subclass whose dump always throws makes
 * the write fail, and the test also expects that exception to reach the caller with its message
 * intact.
 */
package com.brinorix.sca.scar.server.application.handler;

import com.brinorix.sca.scar.server.application.configuration.MutableProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ConfigurationWriterTest {

    /** A scar.yml that cannot be written leaves the previous one in place, and no backup behind. */
    @Test
    void aFailedWriteRestoresThePreviousFile(@TempDir Path home) throws Exception {
        final Path file = home.resolve("scar.yml");
        // The backup path is passed to write, so the test can check afterwards that scar.yml.bck
        // is gone.
        final Path backup = home.resolve("scar.yml.bck");
        Files.writeString(file, "sca:\n  scar:\n    mode: INITIALIZED\n");
        final Yaml failing = new Yaml() {
            @Override
            public void dump(Object data, Writer output) {
                throw new IllegalStateException("disk full");
            }
        };
        assertThatThrownBy(() -> new ConfigurationWriter(new ObjectMapper(), failing).write(new MutableProperties(), file, backup))
                .hasMessage("disk full");
        // The content is compared exactly, so an emptied or truncated file would fail here.
        assertThat(file).hasContent("sca:\n  scar:\n    mode: INITIALIZED\n");
        assertThat(backup).doesNotExist();
    }
}
