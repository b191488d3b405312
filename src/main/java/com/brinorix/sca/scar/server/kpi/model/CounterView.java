/*
 * Holds five count totals, created through the Lombok builder and changeable afterwards through
 * per-field setters, with hand-written getters that return the boxed Long fields, which stay null
 * when never set.
 */
package com.brinorix.sca.scar.server.kpi.model;

import lombok.Builder;
import lombok.Setter;

@Builder
public class CounterView {
    @Setter
    private Long components;
    @Setter
    private Long files;
    @Setter
    private Long snippets;
    @Setter
    private Long licenses;
    @Setter
    private Long vulnerabilities;

    public Long getComponents() {
        return components;
    }

    public Long getFiles() {
        return files;
    }

    public Long getSnippets() {
        return snippets;
    }

    public Long getLicenses() {
        return licenses;
    }

    public Long getVulnerabilities() { return vulnerabilities; }
}
