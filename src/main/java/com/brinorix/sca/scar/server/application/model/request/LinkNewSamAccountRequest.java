/*
 * Carries the sign-up fields for a new SAM account. Through linkSamAccount it passes itself to the
 * visitor's linkNewSamAccount, whose Response it returns unchanged.
 */
package com.brinorix.sca.scar.server.application.model.request;

import javax.ws.rs.core.Response;

import lombok.Getter;
import lombok.Setter;

/**
 * Signs up a new SAM account, then links it.
 */
@Getter
@Setter
public class LinkNewSamAccountRequest extends AbstractLinkSamAccountRequest {

    private String firstName;
    private String lastName;
    private String email;
    private String password;

    @Override
    public Response linkSamAccount(LinkSamAccountRequestVisitor visitor) {
        return visitor.linkNewSamAccount(this);
    }
}
