/*
 * Builds a WebClient for one configured service. It takes a builder from the supplier and sets the
 * base URL and client connector from that service's properties.
 */
package com.brinorix.sca.scar.server.application.handler;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;
import com.brinorix.sca.scar.server.application.ioc.BaseWebClientSupplier;
import com.brinorix.sca.scar.server.sam.utils.WebClientUtils;
import com.brinorix.sca.scar.server.util.Guards;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.reactive.function.client.WebClient;

public class WebClientFactory {

    private final BaseWebClientSupplier webClientSupplier;

    public WebClientFactory(@NotNull BaseWebClientSupplier webClientSupplier) {
        this.webClientSupplier = Guards.notNull(webClientSupplier);
    }

    /**
     * Calls the supplier on every build, so each client starts from whatever builder the supplier
     * returns at that moment. The configuration is handed to WebClientUtils without any check
     * here.
     */
    @NotNull
    public WebClient build(ServiceClientProperties<?> configuration) {
        return webClientSupplier
                .get()
                .baseUrl(WebClientUtils.baseUrl(configuration))
                .clientConnector(WebClientUtils.clientConnector(configuration))
                .build();
    }

}
