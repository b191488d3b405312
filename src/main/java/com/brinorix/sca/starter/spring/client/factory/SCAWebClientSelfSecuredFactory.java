/*
 * Contract that turns a service configuration into a ready SCAWebClient, one call per
 * configuration.
 */
package com.brinorix.sca.starter.spring.client.factory;

import com.brinorix.sca.starter.configuration.service.SCAServiceConfiguration;
import com.brinorix.sca.starter.spring.client.SCAWebClient;

public interface SCAWebClientSelfSecuredFactory {

    SCAWebClient get(SCAServiceConfiguration<?> serviceConfiguration);
}
