package com.brinorix.sca.scar.server.sam.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Credentials of the linked SAM account, bound from sca.scar.sam-user and written to scar.yml as
 * samUser. A JavaBean, so Spring binding, SnakeYAML and Jackson can all read and fill it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SamAccountCredentials {

    /**
     * Field names are the keys in scar.yml and in JSON; renaming one changes the stored key.
     */
    private String id;

    private String email;

    private String secretKey;
}
