/*
 * Sign-in body carrying a secret key. Its type, secretToken, makes the sign-in path log it as a
 * secret key login.
 */
package com.brinorix.sca.scar.server.sam.model.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SamSecretKeyRequest extends SamConnectionRequest {

    @Override
    public String getType() {
        return "secretToken";
    }

    /**
     * Jackson writes this value under the JSON name token rather than secretKey.
     */
    @JsonProperty("token")
    private final String secretKey;

    public String getSecretKey() {
        return secretKey;
    }

    public SamSecretKeyRequest(String secretKey) {
        this.secretKey = secretKey;
    }
}
