package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The cvssData block of a CVSS 2.0 metric.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvssDataV2 {

    private String vectorString;

    /**
     * Boxed, so an absent score stays null instead of 0.
     */
    private Double baseScore;
}
