/*
 * Holds an exchange filter and exposes it only when it is Spring Cloud's reactor load-balancer
 * filter, matched by class name, which needs no compile-time reference to that class.
 */
package com.brinorix.sca.starter.spring.client.filter;

import java.util.Optional;

import org.springframework.web.reactive.function.client.ExchangeFilterFunction;

public class SCALoadbalancerFilter {

    private final ExchangeFilterFunction filterFunction;

    public SCALoadbalancerFilter(ExchangeFilterFunction filterFunction) {
        this.filterFunction = filterFunction;
    }


    /**
     * The match is on the exact class name, so a subclass or proxy gives an empty result, and
     * SCAWebClient.build then fails for discovery configurations.
     */
    public Optional<ExchangeFilterFunction> getFilterFunction() {
        return Optional.ofNullable(filterFunction)
                .filter(fn -> fn.getClass().getName()
                        .equals("org.springframework.cloud.client.loadbalancer.reactive.ReactorLoadBalancerExchangeFilterFunction"));
    }
}
