package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Paging links of the data API; each link is appended to the configured context path.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaHref {

    /**
     * Either link is null when absent from the answer.
     */
    private String next;

    private String versionsFull;
}
