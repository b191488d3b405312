package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A file known to the data API by its SHA-256, with the project and version it belongs to.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaFingerprint {

    /**
     * Unknown fields are ignored, so only these three are read; project may be null if absent.
     */
    private String sha256;

    private String standardizedProjectName;

    private FingerprintProject project;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FingerprintProject {

        private String name;

        private String version;
    }
}
