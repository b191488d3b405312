/*
 * The element type AggregatorHttpRequestParser takes; each one supplies one HttpRequestParser.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.http.HttpRequestParser;

import java.util.function.Supplier;

public interface SCAHttpRequestParserFactory extends Supplier<HttpRequestParser> {
}
