/*
 * Tallies how many components carry one license and mirrors each tally into its risk Type, so the
 * Type's count rises with every increment of any LicenseDto that holds it.
 */
package com.brinorix.sca.scar.server.bom.service.export.dto;

import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;

public class LicenseDto {

    private LightLicenseView license;
    private final Type licenseRisk;
    private Double componentNumber = 0D;

    /**
     * Counts the first component at once, so a new instance starts at 1 and adds 1 to its Type.
     */
    public LicenseDto(LightLicenseView license, Type licenseRisk) {
        this.license = license;
        this.licenseRisk = licenseRisk;
        increment();
    }

    public void increment() {
        this.componentNumber++;
        licenseRisk.increment();
    }

    public LightLicenseView getLicense() {
        return license;
    }

    public void setLicense(LightLicenseView license) {
        this.license = license;
    }

    public Type getLicenseRisk() {
        return licenseRisk;
    }

    public Double getComponentNumber() {
        return componentNumber;
    }
}
