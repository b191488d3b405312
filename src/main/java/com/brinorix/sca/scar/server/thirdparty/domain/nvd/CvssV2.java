/*
 * Jackson binding for one CVSS 2.0 metric entry of an NVD record; unknown JSON fields are skipped
 * when reading.
 */
package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A CVSS 2.0 metric of a CVE.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CvssV2 {

    private CvssDataV2 cvssData;

    private Double exploitabilityScore;

    private Double impactScore;
}
