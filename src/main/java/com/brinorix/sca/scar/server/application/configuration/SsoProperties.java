/*
 * Holds three SSO strings: registration id, metadata URL and single sign-on URL. None has a
 * default, so each getter returns null until its setter runs, unlike the reporter default in
 * SamlProperties.
 */
package com.brinorix.sca.scar.server.application.configuration;

/**
 * POJO for the SSO properties.
 */
public class SsoProperties {

    private String registrationId;

    private String metadataUrl;

    private String singleSignOnUrl;

    public String getRegistrationId() {
        return registrationId;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getSingleSignOnUrl() {
        return singleSignOnUrl;
    }

    public void setRegistrationId(final String registrationId) {
        this.registrationId = registrationId;
    }

    public void setMetadataUrl(final String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    public void setSingleSignOnUrl(final String singleSignOnUrl) {
        this.singleSignOnUrl = singleSignOnUrl;
    }
}
