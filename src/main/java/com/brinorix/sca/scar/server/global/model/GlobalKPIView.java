/*
 * Read-only carrier for four global totals: BOMs, licenses, policies and vulnerabilities. The
 * fields are final and set only by the constructor, and each total is exposed through its getter.
 */
package com.brinorix.sca.scar.server.global.model;

public class GlobalKPIView {

    private final Long countBoms;
    private final Long countLicenses;
    private final Long countPolicies;
    private final Long countVulnerabilities;

    public Long getCountBoms() {
        return countBoms;
    }

    public Long getCountLicenses() {
        return countLicenses;
    }

    public Long getCountPolicies() {
        return countPolicies;
    }

    public Long getCountVulnerabilities() {
        return countVulnerabilities;
    }

    /**
     * All four parameters are Long, so swapping two arguments still compiles and silently
     * mislabels the totals. Callers must keep the order boms, licenses, policies, vulnerabilities.
     */
    public GlobalKPIView(Long countBoms,
                         Long countLicenses,
                         Long countPolicies,
                         Long countVulnerabilities) {
        this.countBoms = countBoms;
        this.countLicenses = countLicenses;
        this.countPolicies = countPolicies;
        this.countVulnerabilities = countVulnerabilities;
    }

}
