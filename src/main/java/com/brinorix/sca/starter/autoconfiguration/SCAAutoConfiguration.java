/*
 * Binds the root sca properties into a validated SCAConfiguration bean and supplies a shared
 * ObjectMapper unless the application defines one. Being ordered before JacksonAutoConfiguration
 * puts this mapper in place first, so Spring Boot's own Jackson mapper backs off.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.starter.configuration.SCAConfiguration;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@EnableConfigurationProperties
@AutoConfigureBefore(JacksonAutoConfiguration.class)
public class SCAAutoConfiguration {

    @Bean
    @Validated
    @ConfigurationProperties("sca")
    public SCAConfiguration scaConfiguration() {
        return new SCAConfiguration();
    }


    @Bean
    @ConditionalOnMissingBean
    public ObjectMapper scaObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown or ignored JSON properties are skipped rather than failing deserialization; for
        // example, an extra "foo" field in a request body is simply dropped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return objectMapper;
    }

}
