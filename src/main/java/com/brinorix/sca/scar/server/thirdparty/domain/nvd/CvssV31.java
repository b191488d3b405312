/*
 * Jackson binding for one CVSS 3.1 metric entry of an NVD record; unknown JSON fields are skipped
 * when reading.
 */
package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A CVSS 3.1 metric of a CVE.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvssV31 {

    private CvssDataV3 cvssData;

    private Double exploitabilityScore;

    private Double impactScore;
}
