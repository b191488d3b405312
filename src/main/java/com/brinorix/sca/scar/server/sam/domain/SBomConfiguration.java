/*
 * Read-only settings created through the Lombok builder; boxed numbers stay null when unset.
 */
package com.brinorix.sca.scar.server.sam.domain;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SBomConfiguration {

    private String profileName;

    private Date expiryDate;

    private Date renewalDate;

    private Integer maxSBoms;

    private Integer maxUsers;

    private boolean exportEnabled;

    private Integer validityDuration;
}
