package com.brinorix.sca.scar.server.sam.model.response;

import lombok.Getter;
import lombok.Setter;

/**
 * Secret key returned by sign-up and by key rotation.
 */
@Getter
@Setter
public class SamSecretKeyResponse {

    /**
     * Sign-up and key rotation both return this same shape.
     */
    private String accountId;
    private String secretKey;
}
