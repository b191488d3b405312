/*
 * Builds the unauthenticated base WebClient for a SAM service. The builder from
 * BaseWebClientSupplier gets JSON Accept and Content-Type headers, an application header, and the
 * base URL and connector derived from the given configuration.
 */
package com.brinorix.sca.scar.server.sam.handler;

import com.brinorix.sca.scar.server.application.configuration.ServiceClientProperties;
import com.brinorix.sca.scar.server.application.ioc.BaseWebClientSupplier;
import com.brinorix.sca.scar.server.sam.utils.WebClientUtils;
import com.brinorix.sca.scar.server.util.Guards;

import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.reactive.function.client.WebClient;

public class SamWebClientFactory {

    private final String applicationName;
    private final BaseWebClientSupplier webClientSupplier;

    public SamWebClientFactory(@NotNull String applicationName,
                               @NotNull BaseWebClientSupplier webClientSupplier) {
        this.applicationName = Guards.notBlank(applicationName);
        this.webClientSupplier = Guards.notNull(webClientSupplier);
    }

    public @NotNull WebClient build(ServiceClientProperties<?> configuration) {
        // The application name is sent as Base64 of its bytes in the platform default charset, so
        // a name "abc" is sent as "YWJj".
        return this.webClientSupplier.get()
                .defaultHeader("sca-application", Base64.getEncoder().encodeToString(applicationName.getBytes()))
                .defaultHeader("Accept", "application/json")
                .defaultHeader("Content-Type", "application/json")
                .baseUrl(WebClientUtils.baseUrl(configuration))
                .clientConnector(WebClientUtils.clientConnector(configuration))
                .build();
    }
}
