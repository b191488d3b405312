/*
 * Spring configuration that binds external-client properties and builds the NVD requester from
 * them. The configuration bean is created first, and nvdRequester receives it as a dependency.
 */
package com.brinorix.sca.scar.server.thirdparty.ioc;

import com.brinorix.sca.scar.server.application.handler.WebClientFactory;
import com.brinorix.sca.scar.server.thirdparty.configuration.ExternalClientsConfiguration;
import com.brinorix.sca.scar.server.thirdparty.requester.NvdRequester;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ThirdPartyIOC {

    @Bean
    @ConfigurationProperties(prefix = "sca.clients.external")
    public ExternalClientsConfiguration apiServiceConfiguration() {
        return new ExternalClientsConfiguration();
    }

    @Bean
    public NvdRequester nvdRequester(WebClientFactory webClientFactory, ExternalClientsConfiguration configuration) {
        // The same NVD settings object both builds the WebClient and goes to the requester, which
        // reads its v2 path on each call.
        ExternalClientsConfiguration.NvdClientConfiguration config = configuration.getNvd();
        return new NvdRequester(webClientFactory.build(config), config);
    }
}
