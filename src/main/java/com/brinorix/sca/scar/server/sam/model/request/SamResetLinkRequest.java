package com.brinorix.sca.scar.server.sam.model.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the linked-account reset: the SAM password of the stored email.
 */
@Getter
@Setter
public class SamResetLinkRequest {

    /**
     * The only field of the body; the email is taken from stored data, not from the request.
     */
    private String password;
}
