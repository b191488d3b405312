/*
 * Maps a project answer of the data API, ignoring unknown fields. Lombok generates the accessors
 * except setVersions, which is written by hand so that the first page starts a fresh list and
 * later pages are appended through addVersions.
 */
package com.brinorix.sca.scar.server.sam.domain.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * A project of the data API. The versions are filled page by page through addVersions, starting at
 * href.versionsFull.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaProject {

    private String name;

    private String description;

    private String url;

    private String homepage;

    private String repository;

    private String repositoryType;

    private Integer stars;

    private List<String> topics = new ArrayList<>();

    private List<String> languages = new ArrayList<>();

    private List<String> licenses = new ArrayList<>();

    private ScaHref href;

    private List<ScaProjectVersion> versions = new ArrayList<>();

    public void setVersions(List<ScaProjectVersion> versions) {
        // A new list replaces the current one, so appends never touch the list the caller passed
        // in.
        this.versions = new ArrayList<>();
        addVersions(versions);
    }

    public void addVersions(List<ScaProjectVersion> versions) {
        // A null page adds nothing: with two versions stored, addVersions(null) leaves two.
        Optional.ofNullable(versions).ifPresent(this.versions::addAll);
    }
}
