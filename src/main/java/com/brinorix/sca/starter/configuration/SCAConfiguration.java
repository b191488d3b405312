package com.brinorix.sca.starter.configuration;

/**
 * SCA node configuration (prefix {@link Configurations#CONFIGURATION_SCA}).
 *
 * / sca /
 * ....................... / application
 * ....................... / instance
 */
public class SCAConfiguration {

    /**
     * Name of the application, sent to the SCA services and used to tag the traces.
     */
    private String application;

    /**
     * Name of this running instance of the application.
     */
    private String instance;

    /**
     * Both values are null until bound, and nothing here checks that they are set before use.
     */
    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
