/*
 * Registers two more request parser factories when Brave HTTP tracing and Spring Cloud Gateway are
 * both on the classpath, and none of the three tracing properties is set to anything other than
 * true. SCAZipkinCustomizerAutoConfiguration's Setup gathers every SCAHttpRequestParserFactory
 * bean into one aggregated parser, so these two factories join that list next to the token and
 * instance parsers.
 */
package com.brinorix.sca.starter.autoconfiguration;

import brave.http.HttpTracing;

import com.brinorix.sca.starter.spring.sleuth.brave.GatewayNamingHttpRequestParserFactory;
import com.brinorix.sca.starter.spring.sleuth.brave.GatewayVerifiedHttpResponseParserFactory;
import com.brinorix.sca.starter.spring.sleuth.brave.SCAHttpRequestParserFactory;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.gateway.config.GatewayAutoConfiguration;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the gateway specific request parser factories.
 */
@Configuration
@ConditionalOnClass({
        HttpTracing.class,
        GatewayAutoConfiguration.class
})
@AutoConfigureBefore({
        // Processed ahead of SCAZipkinCustomizerAutoConfiguration, so these factories are already
        // defined when its aggregator collects the factory list.
        BraveAutoConfiguration.class,
        SCAZipkinCustomizerAutoConfiguration.class
})
@AutoConfigureAfter(SCAZipkinAutoConfiguration.class)
@ConditionalOnProperty(name = {
        "spring.zipkin.enabled",
        "spring.sleuth.http.enabled",
        "spring.sleuth.web.enabled"
} , havingValue = "true", matchIfMissing = true)
public class SCAZipkinGatewayCustomizerAutoConfiguration {

    // Both beans share one return type, so they are told apart only by their method-derived bean
    // names.
    @Bean
    public SCAHttpRequestParserFactory gatewayNamingHttpRequestParser() {
        return new GatewayNamingHttpRequestParserFactory();
    }

    // Declared under the request parser factory type, so the aggregator collects it the same way
    // as the others.
    @Bean
    public SCAHttpRequestParserFactory gatewayVerifiedHttpResponseParserFactory() {
        return new GatewayVerifiedHttpResponseParserFactory();
    }

}
