/*
 * Spring Boot import filter that keeps every candidate auto-configuration except the two class
 * names listed here.
 */
package com.brinorix.sca.starter.exclude;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;

/**
 *
 * Exclude auto-configurations
 *
 */
public class ExcludeAutoConfiguration implements AutoConfigurationImportFilter {

    /**
     * Names are matched exactly, by fully qualified class name.
     */
    private static final Set<String> EXCLUDES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "org.springframework.cloud.sleuth.instrument.web.TraceWebServletAutoConfiguration",
                    "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration"
            )));

    @Override
    public boolean[] match(String[] autoConfigurationClasses, AutoConfigurationMetadata autoConfigurationMetadata) {
        // One flag per candidate, in the same order: true keeps a class and false drops it. For
        // example, a list holding some other class and then the servlet security class gives
        // [true, false], and an empty input gives an empty result.
        boolean[] toReturn = new boolean[autoConfigurationClasses.length];
        IntStream.range(0, autoConfigurationClasses.length)
                .forEach(index -> toReturn[index] = !EXCLUDES.contains(autoConfigurationClasses[index]));
        return toReturn;
    }

}
