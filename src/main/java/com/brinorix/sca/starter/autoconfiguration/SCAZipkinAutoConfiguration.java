package com.brinorix.sca.starter.autoconfiguration;

import brave.http.HttpTracing;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Base of the SCA zipkin auto-configurations: the customizer, gateway and Jersey ones are ordered after it.
 * It runs after the SCA configuration (sca.application / sca.instance used by the parsers) and before
 * Sleuth's Brave configuration, which builds the HttpTracing from the parsers.
 */
@Configuration
@ConditionalOnClass(HttpTracing.class)
@AutoConfigureAfter(SCAAutoConfiguration.class)
@AutoConfigureBefore(BraveAutoConfiguration.class)
@ConditionalOnProperty(name = {
        "spring.zipkin.enabled",
        "spring.sleuth.http.enabled",
        "spring.sleuth.web.enabled"
} , havingValue = "true", matchIfMissing = true)
public class SCAZipkinAutoConfiguration {
}
