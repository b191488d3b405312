/*
 * Holds the SAML registration id and metadata location. registrationId defaults to reporter, while
 * metadataLocation stays null until set.
 */
package com.brinorix.sca.scar.server.application.configuration;

public class SamlProperties {

    private String registrationId = "reporter";

    private String metadataLocation;

    public String getRegistrationId() {
        return registrationId;
    }

    public String getMetadataLocation() {
        return metadataLocation;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setMetadataLocation(String metadataLocation) {
        this.metadataLocation = metadataLocation;
    }
}
