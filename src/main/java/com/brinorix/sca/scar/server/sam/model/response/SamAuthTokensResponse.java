package com.brinorix.sca.scar.server.sam.model.response;

import lombok.Getter;
import lombok.Setter;

/**
 * Tokens returned by sign-in and renewal.
 */
@Getter
@Setter
public class SamAuthTokensResponse {

    /**
     * The account id comes back with the tokens so they can be tied to an account.
     */
    private String accountId;
    private String accessToken;
    private String renewalToken;
}
