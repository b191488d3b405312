/*
 * Adds the configured application and instance names to the actuator info, read straight from the
 * environment at each call. The details map holds only the properties that are set, and the entry
 * is added even when both are missing.
 */
package com.brinorix.sca.starter.spring.actuator;

import com.brinorix.sca.starter.configuration.Configurations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Adds the SCA identity (application and instance) to the actuator info endpoint, under "sca".
 */
public class SCAInfoContributor implements InfoContributor {

    private final ConfigurableEnvironment environment;

    public SCAInfoContributor(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void contribute(Info.Builder builder) {
        // A LinkedHashMap keeps application before instance in the output.
        final Map<String, Object> details = new LinkedHashMap<>();
        // A missing property leaves its key out instead of writing a null value.
        Optional.ofNullable(environment.getProperty(Configurations.CONFIGURATION_SCA + ".application"))
                .ifPresent(application -> details.put("application", application));
        Optional.ofNullable(environment.getProperty(Configurations.CONFIGURATION_SCA + ".instance"))
                .ifPresent(instance -> details.put("instance", instance));
        // Always called, so with neither property set the info still shows an empty object under
        // this key.
        builder.withDetail(Configurations.CONFIGURATION_SCA, details);
    }
}
