/*
 * Mutable holder for a license policy: key, title, a default flag, and a compliance level per
 * license id, filled entry by entry through addCompliance.
 */
package com.brinorix.sca.scar.server.core.db.initialization.structure;

import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;

import java.util.HashMap;
import java.util.Map;

public class LicensePolicy {

    private String key;
    private String title;
    private boolean isDefault;
    /**
     * Keyed by license id; adding the same id again replaces its earlier level, and getCompliances
     * hands out this map itself, not a copy.
     */
    private final Map<String, ComplianceLevel> compliances = new HashMap<>();

    public void addCompliance(String licenseId, ComplianceLevel compliance) {
        compliances.put(licenseId, compliance);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Map<String, ComplianceLevel> getCompliances() {
        return compliances;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }
}
