/*
 * Bundles the count totals with nine label-to-number maps breakdown data into one view object.
 * Each field is filled through its Lombok setter and read back through a hand-written getter.
 */
package com.brinorix.sca.scar.server.kpi.model;

import java.util.Map;

import lombok.Setter;

/**
 * No constructor is declared, so the default one leaves every field null until its setter is
 * called.
 */
public class KPIsView {
    /**
     * Totals for components, files, snippets, licenses and vulnerabilities, held as a nested
     * CounterView.
     */
    @Setter
    private CounterView counters;
    /**
     * Each map pairs a label with a Number. The view stores whatever map it is given.
     */
    @Setter
    private Map<String, Number> componentsByCategory;
    @Setter
    private Map<String, Number> componentsByCompliance;
    @Setter
    private Map<String, Number> componentsByObsolescence;
    @Setter
    private Map<String, Number> componentsByVulnerability;
    /**
     * Despite the Top10 names, nothing here limits these maps to ten entries; any size passed to
     * the setter is kept.
     */
    @Setter
    private Map<String, Number> componentsTop10License;
    @Setter
    private Map<String, Number> componentsTop10Language;
    @Setter
    private Map<String, Number> componentsTop10Topic;
    @Setter
    private Map<String, Number> filesBySource;
    @Setter
    private Map<String, Number> filesTop10Extension;

    public CounterView getCounters() {
        return counters;
    }

    public Map<String, Number> getComponentsByCategory() {
        return componentsByCategory;
    }

    public Map<String, Number> getComponentsByCompliance() {
        return componentsByCompliance;
    }

    public Map<String, Number> getComponentsByObsolescence() {
        return componentsByObsolescence;
    }

    public Map<String, Number> getComponentsByVulnerability() {
        return componentsByVulnerability;
    }

    public Map<String, Number> getComponentsTop10License() {
        return componentsTop10License;
    }

    public Map<String, Number> getComponentsTop10Language() {
        return componentsTop10Language;
    }

    public Map<String, Number> getComponentsTop10Topic() {
        return componentsTop10Topic;
    }

    public Map<String, Number> getFilesBySource() {
        return filesBySource;
    }

    public Map<String, Number> getFilesTop10Extension() {
        return filesTop10Extension;
    }
}
