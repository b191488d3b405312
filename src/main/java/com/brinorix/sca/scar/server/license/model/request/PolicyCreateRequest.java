/*
 * Input for creating a policy: the edit fields plus a required template choice and an id of a
 * policy to copy from.
 */
package com.brinorix.sca.scar.server.license.model.request;

import com.brinorix.sca.scar.server.core.validation.ConditionalValidation;

import javax.validation.constraints.NotNull;

/**
 * This class-level rule requires copyId only when policyTemplate is copy. In that case the service
 * attaches the license links of the policy that copyId names.
 */
@ConditionalValidation(conditionalProperty = "policyTemplate", values = {"copy"}, requiredProperties = "copyId")
public class PolicyCreateRequest extends PolicyEditRequest {
    @NotNull
    private PolicyTemplate policyTemplate;
    private String copyId;

    public PolicyTemplate getPolicyTemplate() {
        return policyTemplate;
    }

    public String getCopyId() {
        return copyId;
    }

    public void setPolicyTemplate(PolicyTemplate policyTemplate) {
        this.policyTemplate = policyTemplate;
    }

    public void setCopyId(String copyId) {
        this.copyId = copyId;
    }
}
