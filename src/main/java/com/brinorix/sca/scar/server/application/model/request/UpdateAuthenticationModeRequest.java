/*
 * Request body for changing the authentication mode. It always needs a connection type, and the
 * class-level rule requires a metadata URL only when the connection type is saml-user.
 */
package com.brinorix.sca.scar.server.application.model.request;

import com.brinorix.sca.scar.server.core.validation.ConditionalValidation;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@ConditionalValidation(conditionalProperty = "connectionType",
        values = "saml-user",
        requiredProperties = "metadataUrl")
public class UpdateAuthenticationModeRequest {

    @NotNull
    @NotEmpty
    private String connectionType;

    private String metadataUrl;

    /**
     * The no-argument constructor and setters let a deserializer create the object and fill its
     * fields one by one.
     */
    public UpdateAuthenticationModeRequest() {
        // Empty on purpose
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

}
