package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * NVD CVE API 2.0 response; only the vulnerabilities are read.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CveApiJson20 {

    /**
     * This is null when the response has no vulnerabilities field. Paging fields are dropped by
     * ignoreUnknown.
     */
    private List<DefCveItem> vulnerabilities;
}
