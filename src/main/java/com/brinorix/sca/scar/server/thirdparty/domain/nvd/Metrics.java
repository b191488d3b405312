package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The CVSS metrics of a CVE, one list per CVSS version.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metrics {

    /**
     * Each list is null when NVD has no metric of that version, so check all three.
     */
    private List<CvssV2> cvssMetricV2;

    private List<CvssV30> cvssMetricV30;

    private List<CvssV31> cvssMetricV31;
}
