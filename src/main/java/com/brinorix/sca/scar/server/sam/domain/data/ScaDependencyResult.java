package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of dependencies; paging stops on a page without href.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaDependencyResult {

    private List<ScaDependency> dependencies = new ArrayList<>();

    /**
     * May be null; dependencies starts empty when the field is absent.
     */
    private ScaHref href;
}
