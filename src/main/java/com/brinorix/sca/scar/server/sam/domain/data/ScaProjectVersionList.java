package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of project versions; href.next links the following page.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaProjectVersionList {

    private List<ScaProjectVersion> versions = new ArrayList<>();

    /**
     * May be null; versions starts empty when the field is absent.
     */
    private ScaHref href;
}
