/*
 * Jackson binding for one CVSS 3.0 metric entry of an NVD record; it shares its data block type
 * with 3.1.
 */
package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A CVSS 3.0 metric of a CVE.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvssV30 {

    private CvssDataV3 cvssData;

    private Double exploitabilityScore;

    private Double impactScore;
}
