/*
 * Builds a parser that tags each span with this instance's identifier from the configuration,
 * under a key derived from the application name.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.http.HttpRequestParser;

import com.brinorix.sca.starter.configuration.SCAConfiguration;

public class InstanceHttpRequestParser extends AbstractSCAHttpRequestParserFactory {

    private final String key;

    private final SCAConfiguration scaConfiguration;

    public InstanceHttpRequestParser(SCAConfiguration scaConfiguration) {
        this.scaConfiguration = scaConfiguration;
        // The key is computed once at construction; for example, application orders gives
        // instance.orders.
        this.key = String.format("instance.%s", scaConfiguration.getApplication());
    }

    @Override
    protected HttpRequestParser build() {
        return (httpRequest, traceContext, spanCustomizer) -> {
            spanCustomizer.tag(this.key, scaConfiguration.getInstance());
        };
    }
}
