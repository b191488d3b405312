/*
 * When both WebClient and Spring Cloud's reactive load-balancer filter function are on the
 * classpath, wraps the function bean in an SCALoadbalancerFilter, which scaWebClientBuilder then
 * adds to the builders it creates.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.starter.spring.client.filter.SCALoadbalancerFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.loadbalancer.reactive.ReactorLoadBalancerExchangeFilterFunction;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
@ConditionalOnClass({
        WebClient.class,
        ReactorLoadBalancerExchangeFilterFunction.class
})
public class SCAWebClientDiscoveryAutoConfiguration {

    @Bean
    public SCALoadbalancerFilter loadBalancerSCAWebClientBuilderBeanPostProcessor(
            ReactorLoadBalancerExchangeFilterFunction function) {
        return new SCALoadbalancerFilter(function);
    }
}
