package com.brinorix.sca.scar.server.system.model;

/**
 * A locale as exchanged with clients: a language and an optional country.
 */
public class LocaleView {

    /**
     * The country may be null for a language-only locale.
     */
    private String language;
    private String country;

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
