/*
 * Response carrying the server mode, connection type, SSO settings and home folder. Lombok
 * generates the accessors, and null fields are left out of the JSON.
 */
package com.brinorix.sca.scar.server.application.model.response;

import com.brinorix.sca.scar.server.application.configuration.SsoProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ServerConfigurationResponse {

    private String mode;
    private String connectionType;
    private SsoProperties sso;
    private String homeFolder;

}
