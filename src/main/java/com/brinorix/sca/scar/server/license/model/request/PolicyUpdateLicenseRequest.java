/*
 * Names a license to add to a policy or update on it. The service treats a null compliance as
 * UNKNOWN; any other value must match a ComplianceLevel constant name.
 */
package com.brinorix.sca.scar.server.license.model.request;

public class PolicyUpdateLicenseRequest {

    private String updateId;
    private String compliance;

    public String getUpdateId() {
        return updateId;
    }

    public String getCompliance() {
        return compliance;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public void setCompliance(String compliance) {
        this.compliance = compliance;
    }
}
