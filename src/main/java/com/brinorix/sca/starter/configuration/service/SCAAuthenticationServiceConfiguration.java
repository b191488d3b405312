package com.brinorix.sca.starter.configuration.service;

import com.brinorix.sca.starter.configuration.path.SCAAuthenticationPaths;

/**
 * Basic properties to specify only the authentication server.
 *
 * @see SCAAuthenticationPaths
 */
public class SCAAuthenticationServiceConfiguration extends AbstractSCAServiceConfiguration<SCAAuthenticationServiceConfiguration.SCAOnlyAuthenticationPaths> {

    /**
     * Authentication Paths configuration
     */
    private SCAOnlyAuthenticationPaths paths = new SCAOnlyAuthenticationPaths();

    /**
     * {@inheritDoc}
     */
    @Override
    public SCAOnlyAuthenticationPaths getPaths() {
        // Never null by default, but setPaths may replace it with null.
        return this.paths;
    }

    /**
     * {@link #paths}
     * @param paths Authentication paths
     */
    public void setPaths(SCAOnlyAuthenticationPaths paths) {
        // Accepts null without checking; callers of getPaths then receive null.
        this.paths = paths;
    }


    /**
     * SCAAuthenticationPaths without other type than
     * SCA Authentication paths
     *
     */
    public class SCAOnlyAuthenticationPaths extends SCAAuthenticationPaths {}

}
