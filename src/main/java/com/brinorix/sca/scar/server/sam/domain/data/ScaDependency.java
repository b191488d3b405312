package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A dependency of a project version, with the versions matching its semver expression.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaDependency {

    private String projectName;

    /**
     * False when absent from the answer.
     */
    private boolean optional;

    private String type;

    private String semverExpression;

    /**
     * Starts empty, so an answer without matchingVersions yields an empty list.
     */
    private List<ScaDependencyVersion> matchingVersions = new ArrayList<>();
}
