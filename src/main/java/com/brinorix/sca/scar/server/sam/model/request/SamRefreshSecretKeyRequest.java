/*
 * Constant body for refreshing a secret key, with one property, type, fixed to secretKey.
 */
package com.brinorix.sca.scar.server.sam.model.request;

public class SamRefreshSecretKeyRequest {

    private final String type = "secretKey";

    public String getType() {
        return type;
    }
}
