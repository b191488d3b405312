/*
 * Mutable body of a file update: plain fields with getters and setters and no logic. Every field
 * stays null until set.
 */
package com.brinorix.sca.scar.server.bom.model.request;

import java.util.List;

/**
 * New licenses (SPDX ids), version, comments and copyright of a file; updateComponent also adds the
 * licenses to the file's component.
 */
public class FileUpdateRequest {

    /**
     * Kept in the caller's list; duplicates and empty entries are not filtered here.
     */
    private List<String> licenses;
    private String version;
    private String comments;
    private String copyright;
    /**
     * A boxed Boolean with three states, where null is not false; unboxing it directly while null
     * throws NullPointerException.
     */
    private Boolean updateComponent;

    public List<String> getLicenses() {
        return licenses;
    }

    public void setLicenses(List<String> licenses) {
        this.licenses = licenses;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public Boolean getUpdateComponent() {
        return updateComponent;
    }

    public void setUpdateComponent(Boolean updateComponent) {
        this.updateComponent = updateComponent;
    }
}
