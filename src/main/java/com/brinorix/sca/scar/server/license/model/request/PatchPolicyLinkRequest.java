/*
 * Wrapper for a change to a policy's license links. It carries an update request and a remove
 * request.
 */
package com.brinorix.sca.scar.server.license.model.request;

public class PatchPolicyLinkRequest {
    /**
     * Neither field has validation annotations, so either or both may be null. The update part
     * holds a license id and a compliance value, and the remove part holds the id of the license
     * to detach.
     */
    private PolicyUpdateLicenseRequest policyUpdateLicenseRequest;
    private PolicyRemoveLicenseRequest policyRemoveLicenseRequest;

    public PolicyUpdateLicenseRequest getPolicyUpdateLicenseRequest() {
        return policyUpdateLicenseRequest;
    }

    public PolicyRemoveLicenseRequest getPolicyRemoveLicenseRequest() {
        return policyRemoveLicenseRequest;
    }

    public void setPolicyUpdateLicenseRequest(PolicyUpdateLicenseRequest policyUpdateLicenseRequest) {
        this.policyUpdateLicenseRequest = policyUpdateLicenseRequest;
    }

    public void setPolicyRemoveLicenseRequest(PolicyRemoveLicenseRequest policyRemoveLicenseRequest) {
        this.policyRemoveLicenseRequest = policyRemoveLicenseRequest;
    }
}
