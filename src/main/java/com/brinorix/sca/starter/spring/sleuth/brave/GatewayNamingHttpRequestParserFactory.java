/*
 * Builds a parser that names the span from the request method, the path and a gateway direction
 * label, and tags the span with the full request URL.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.Span;
import brave.http.HttpRequestParser;

import java.util.Optional;

public class GatewayNamingHttpRequestParserFactory extends AbstractSCAHttpRequestParserFactory {

    @Override
    protected HttpRequestParser build() {
        // Example: a CLIENT span for GET /orders is named "GET /orders [GATEWAY:OUT]"; kinds
        // outside the switch map to null and show as UNKNOWN.
        return (httpRequest, traceContext, spanCustomizer) -> spanCustomizer.name(String.format("%s %s [%s]",
                httpRequest.method(),
                httpRequest.path(),
                Optional.ofNullable(resolveKind(httpRequest.spanKind())).orElseGet(() -> "UNKNOWN")))
                .tag("gateway.url", httpRequest.url());
    }

    private String resolveKind(Span.Kind spanKind) {
        switch (spanKind) {
            case CLIENT:
            case PRODUCER:
                return "GATEWAY:OUT";
            case SERVER:
            case CONSUMER:
                return "GATEWAY:IN";
            default:
                return null;
        }
    }
}
