package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * A license of a license choice; only its SPDX id ("id") is used.
 */
@Getter
@Setter
public class CdxLicense {

    /**
     * Written as "id"; when read, the choice deserializer fills it from "id" itself.
     */
    @JsonProperty("id")
    private String spdxId;
    private String name;
    private String url;
}
