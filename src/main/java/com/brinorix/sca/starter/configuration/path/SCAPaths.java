package com.brinorix.sca.starter.configuration.path;

/**
 * Paths used by {@link com.brinorix.sca.starter.configuration.service.SCAServiceConfiguration}
 */
public interface SCAPaths { }
