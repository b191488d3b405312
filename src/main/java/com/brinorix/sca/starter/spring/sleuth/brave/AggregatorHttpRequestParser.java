/*
 * Combines several parser factories into one HttpRequestParser: each parse call asks every factory
 * for its parser, in list order, and runs it on the same request, context and span customizer.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.SpanCustomizer;
import brave.http.HttpRequest;
import brave.http.HttpRequestParser;
import brave.propagation.TraceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class AggregatorHttpRequestParser implements HttpRequestParser {

    private final List<SCAHttpRequestParserFactory> aggregate;

    public AggregatorHttpRequestParser(List<SCAHttpRequestParserFactory> aggregate) {
        // A null list becomes empty, so parse then does nothing.
        this.aggregate = Optional.ofNullable(aggregate).orElseGet(ArrayList::new);

    }

    @Override
    public void parse(HttpRequest httpRequest, TraceContext traceContext, SpanCustomizer spanCustomizer) {
        aggregate.stream().map(Supplier::get).forEach(httpRequestParser -> httpRequestParser.parse(httpRequest, traceContext, spanCustomizer));
    }
}
