package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the NVD response's vulnerabilities list.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefCveItem {

    /**
     * This is null if the entry has no cve field.
     */
    private CveItem cve;
}
