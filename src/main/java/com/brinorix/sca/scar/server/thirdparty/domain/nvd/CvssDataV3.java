package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The cvssData block of a CVSS 3.x metric.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvssDataV3 {

    private String vectorString;

    /**
     * Used by both CVSS 3.0 and 3.1. The boxed score stays null when absent.
     */
    private Double baseScore;
}
