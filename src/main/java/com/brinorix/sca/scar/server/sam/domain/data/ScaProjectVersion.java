package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One version of a project: release date in epoch milliseconds, licence ids and vulnerability ids.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaProjectVersion {

    private String name;

    /**
     * Primitive long: an absent date reads as 0, the epoch, not as unknown.
     */
    private long releaseDate;

    private List<String> licenses = new ArrayList<>();

    private List<String> vulnerabilities = new ArrayList<>();

    private String copyrights;
}
