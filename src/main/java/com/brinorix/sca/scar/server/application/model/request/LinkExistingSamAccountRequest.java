package com.brinorix.sca.scar.server.application.model.request;

import javax.ws.rs.core.Response;

import lombok.Getter;
import lombok.Setter;

/**
 * Links an existing SAM account with its email and password.
 */
@Getter
@Setter
public class LinkExistingSamAccountRequest extends AbstractLinkSamAccountRequest {

    private String email;
    private String password;

    @Override
    public Response linkSamAccount(LinkSamAccountRequestVisitor visitor) {
        // Routes to the visitor method for an existing account.
        return visitor.linkExistingSamAccount(this);
    }
}
