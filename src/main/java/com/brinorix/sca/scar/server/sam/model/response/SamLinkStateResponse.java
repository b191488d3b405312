/*
 * Immutable reply pairing a link status string with an optional SAM account.
 */
package com.brinorix.sca.scar.server.sam.model.response;

import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.fasterxml.jackson.annotation.JsonInclude;

public class SamLinkStateResponse {

    private final String status;

    /**
     * With NON_NULL, Jackson leaves the account key out of the JSON when the account is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final SamAccount account;

    public String getStatus() {
        return status;
    }

    public SamAccount getAccount() {
        return account;
    }

    public SamLinkStateResponse(String status, SamAccount account) {
        this.status = status;
        this.account = account;
    }
}
