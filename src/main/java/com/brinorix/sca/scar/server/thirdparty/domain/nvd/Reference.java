package com.brinorix.sca.scar.server.thirdparty.domain.nvd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A reference URL of a CVE.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reference {

    /**
     * Other reference fields, such as the source, are ignored.
     */
    private String url;
}
