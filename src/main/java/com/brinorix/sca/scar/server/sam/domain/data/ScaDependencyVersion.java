package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A version of a dependency that matches its semver expression.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaDependencyVersion {

    /**
     * Only the name is read; other fields of the answer are ignored.
     */
    private String name;
}
