package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.orientechnologies.orient.core.id.ORID;

import java.util.Optional;

/**
 * A version of a project (its EVersion edge) with the BOM it leads to, the BOM's license policy (may
 * be null) and its KPIs.
 */
public class VersionInfo {

    /**
     * The id of the EVersion edge, not of the BOM vertex.
     */
    private final ORID id;
    private final String name;
    private final BomVertex bom;
    private final LicensePolicyVertex licensePolicy;
    /**
     * Nothing here checks any argument; each may be null.
     */
    private final KPIVertex kpi;

    public VersionInfo(ORID id, String name, BomVertex bom, LicensePolicyVertex licensePolicy, KPIVertex kpi) {
        this.id = id;
        this.name = name;
        this.bom = bom;
        this.licensePolicy = licensePolicy;
        this.kpi = kpi;
    }

    public String getId() {
        // Null without an id; otherwise the record id as text, e.g. #12:3.
        return Optional.ofNullable(id).map(ORID::toString).orElse(null);
    }

    public String getName() {
        return name;
    }

    public BomVertex getBom() {
        return bom;
    }

    public LicensePolicyVertex getLicensePolicy() {
        return licensePolicy;
    }

    public KPIVertex getKpi() {
        return kpi;
    }
}
