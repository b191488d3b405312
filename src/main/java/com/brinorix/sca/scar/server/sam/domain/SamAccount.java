/*
 * Read-only account record created through the Lombok builder, nesting its SBomConfiguration.
 */
package com.brinorix.sca.scar.server.sam.domain;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SamAccount {
    private String id;

    private String firstName;

    private String lastName;

    private String email;

    private boolean enabled;

    private Date created;

    private SBomConfiguration sbomConfiguration;
}
