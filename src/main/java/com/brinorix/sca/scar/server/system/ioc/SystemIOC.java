/*
 * Declares the Spring beans for the system module: a PathResolver anchored at the user's home
 * directory, a BundleReader for the default message bundle, a version supplier, and the
 * SystemService that combines them with the ScannerPreferencesHandler from the context. Spring
 * passes these beans into systemService by type.
 */
package com.brinorix.sca.scar.server.system.ioc;

import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.system.reader.BundleReader;
import com.brinorix.sca.scar.server.system.resolver.PathResolver;
import com.brinorix.sca.scar.server.system.service.SystemService;
import com.brinorix.sca.util.java.Functions;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@Configuration
public class SystemIOC {

    /**
     * Used for any blank version property and for the whole result when the chain below ends
     * empty.
     */
    private static final String UNKNOWN_VERSION = "Unknown";

    @Bean
    public PathResolver pathResolver() {
        // The home directory becomes the user root, and its root component (for example "/" on
        // Unix) serves as the system root.
        return new PathResolver(Paths.get(System.getProperty("user.home")));
    }

    @Bean
    public BundleReader messageReader() {
        return new BundleReader(BundleReader.DEFAULT_BASENAME);
    }

    @Bean
    public Supplier<String> serverVersionSupplier() {
        // Reads git.properties from the classpath: with git.build.version V and
        // git.commit.id.abbrev C the result is "V.C", and a blank entry becomes "Unknown", so a
        // file with neither yields "Unknown.Unknown"; SystemService calls this supplier once, when
        // it is built.
        return () -> Optional.of("git.properties")
                .map(Functions.evictThrowable(ClassPathResource::new))
                .map(Functions.evictThrowable(PropertiesLoaderUtils::loadProperties))
                .map(props -> String.format("%s.%s",
                        StringUtils.defaultIfBlank(props.getProperty("git.build.version"), UNKNOWN_VERSION),
                        StringUtils.defaultIfBlank(props.getProperty("git.commit.id.abbrev"), UNKNOWN_VERSION)))
                .orElse(UNKNOWN_VERSION);
    }

    @Bean
    public SystemService systemService(
            PathResolver resolver, BundleReader messageReader,
            Supplier<String> serverVersionSupplier, ScannerPreferencesHandler scannerPreferencesHandler) {
        // A JavaPropsMapper with default settings, used by SystemService to turn message
        // properties into JSON.
        return new SystemService(resolver, messageReader, JavaPropsMapper.builder().build(),
                serverVersionSupplier, scannerPreferencesHandler);
    }
}
