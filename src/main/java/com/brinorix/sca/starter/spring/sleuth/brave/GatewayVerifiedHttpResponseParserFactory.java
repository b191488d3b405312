/*
 * Supplies one parser, created in the constructor, that tags each span with token_verified from
 * the sca-verified request header, or NONE when that header is absent.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.http.HttpRequestParser;

import java.util.Optional;

public class GatewayVerifiedHttpResponseParserFactory implements SCAHttpRequestParserFactory {

    private final HttpRequestParser httpRequestParser;

    public GatewayVerifiedHttpResponseParserFactory() {
        httpRequestParser = (request, traceContext, spanCustomizer)
                -> spanCustomizer.tag("token_verified", Optional.ofNullable(request.header("sca-verified")).orElse("NONE"));
    }

    @Override
    public HttpRequestParser get() {
        return httpRequestParser;
    }
}
