/*
 * Adds Brave's Jersey server tracing when both a ResourceConfig bean and an HttpTracing bean exist
 * and the three tracing properties are not switched off. The ResourceConfig comes in through the
 * constructor, and once the bean is built, setup registers TracingApplicationEventListener on it.
 * eventParser exposes Brave's EventParser as a bean.
 */
package com.brinorix.sca.starter.autoconfiguration;

import brave.http.HttpTracing;
import brave.jersey.server.EventParser;
import brave.jersey.server.TracingApplicationEventListener;

import javax.annotation.PostConstruct;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 *
 * Registers Brave's Jersey tracing listener on the Jersey resource configuration.
 *
 */
@Configuration
@ConditionalOnClass({ HttpTracing.class, ResourceConfig.class, TracingApplicationEventListener.class })
@ConditionalOnBean({ ResourceConfig.class, HttpTracing.class })
@AutoConfigureAfter({
        // Ordered after these configurations so the ConditionalOnBean check on ResourceConfig and
        // HttpTracing runs after the configurations that may define them.
        SCAJerseyAutoConfiguration.class,
        SCAZipkinAutoConfiguration.class,
        BraveAutoConfiguration.class
})
@ConditionalOnProperty(name = {
        "spring.zipkin.enabled",
        "spring.sleuth.http.enabled",
        "spring.sleuth.web.enabled"
} , havingValue = "true", matchIfMissing = true)
public class SCAZipkinJerseyAutoConfiguration {

    // Kept so that setup can register the listener after construction.
    private final ResourceConfig resourceConfig;

    public SCAZipkinJerseyAutoConfiguration(ResourceConfig resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

    /**
     * {@link EventParser} bean.
     *
     * @return EventParser instance
     */
    @Bean
    public EventParser eventParser() {
        // Brave's EventParser, created with its default behaviour and no customisation.
        return new EventParser();
    }

    /**
     * Registration of {@link TracingApplicationEventListener}.
     */
    @PostConstruct
    public void setup() {
        // Registered by class, so Jersey creates the listener instance itself rather than
        // receiving a Spring bean.
        resourceConfig.register(TracingApplicationEventListener.class);
    }

}
