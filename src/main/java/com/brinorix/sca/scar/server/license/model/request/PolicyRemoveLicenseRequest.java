/*
 * Names the license to detach from a policy. Validation rejects a null or empty removeId before
 * the service looks it up.
 */
package com.brinorix.sca.scar.server.license.model.request;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class PolicyRemoveLicenseRequest {
    @NotNull
    @NotEmpty
    private String removeId;

    public String getRemoveId() {
        return removeId;
    }

    public void setRemoveId(String removeId) {
        this.removeId = removeId;
    }
}
