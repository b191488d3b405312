package com.brinorix.sca.starter.autoconfiguration;

import brave.http.HttpRequestParser;
import brave.http.HttpTracing;

import com.brinorix.sca.starter.configuration.SCAConfiguration;
import com.brinorix.sca.starter.spring.sleuth.brave.AggregatorHttpRequestParser;
import com.brinorix.sca.starter.spring.sleuth.brave.InstanceHttpRequestParser;
import com.brinorix.sca.starter.spring.sleuth.brave.SCAHttpRequestParserFactory;
import com.brinorix.sca.starter.spring.sleuth.brave.TokenHttpRequestParser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 *
 * Auto configuration to enable zipkin with CAST SCA server.
 *
 * This auto-configuration setup the HttpRequestParser.
 *
 * @see HttpRequestParser
 * @see SCAHttpRequestParserFactory
 *
 *
 */
@Configuration
@ConditionalOnClass(HttpTracing.class)
@AutoConfigureBefore(BraveAutoConfiguration.class)
@AutoConfigureAfter(SCAZipkinAutoConfiguration.class)
@ConditionalOnProperty(name = {
        "spring.zipkin.enabled",
        "spring.sleuth.http.enabled",
        "spring.sleuth.web.enabled"
} , havingValue = "true", matchIfMissing = true)
public class SCAZipkinCustomizerAutoConfiguration {


    /**
     * {@link TokenHttpRequestParser} bean.
     * @return TokenHttpRequestParser instance
     */
    @Bean
    @Primary
    public SCAHttpRequestParserFactory tokenHttpRequestParser() {
        // Marked primary so that a single SCAHttpRequestParserFactory injection point resolves to
        // the token parser while list injection still receives every factory.
        return new TokenHttpRequestParser();
    }

    /**
     * {@link InstanceHttpRequestParser} bean.
     * @param configuration CAST configuration
     * @return InstanceHttpRequestParser instance
     */
    @Bean
    public SCAHttpRequestParserFactory instanceHttpRequestParser(
            SCAConfiguration configuration) {
        // Needs the SCAConfiguration bean; without one this bean cannot be created and context
        // startup fails.
        return new InstanceHttpRequestParser(configuration);
    }


    /**
     * Configuration  for aggregator
     *
     */
    @Configuration
    public static class Setup {

        /**
         * Provide the bean HttpRequestParser to use for default http implementation
         * like RestTemplate and RestController
         *
         * This method aggregate all SCAHttpRequestParserFactory beans
         * to create a unique HttpRequestParser
         *
         * @param scaHttpRequestParsers SCAHttpRequestParserFactory list
         * @return AggregatorHttpRequestParser instance
         */
        @Bean({
                // override the default bean name of the parser
                "sleuthHttpServerRequestParser",
                "sleuthHttpClientRequestParser"
        })
        public HttpRequestParser httpRequestParser(ObjectProvider<List<SCAHttpRequestParserFactory>> scaHttpRequestParsers) {
            // getIfAvailable supplies an empty list when no SCAHttpRequestParserFactory bean
            // exists, so the aggregator is always built, possibly with no parsers. The list holds
            // every factory bean, including the gateway ones registered earlier.
            return new AggregatorHttpRequestParser(scaHttpRequestParsers.getIfAvailable(ArrayList::new));
        }

    }

}
