package com.brinorix.sca.scar.server.component.model.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request representing the full update of a component
 */
public class FullUpdateRequest {
    /**
     * The component name
     */
    private String name;
    /**
     * The component category
     */
    private String category;
    /**
     * The component repository
     */
    private String repository;
    /**
     * The component description
     */
    private String description;
    /**
     * The component comments
     */
    private String comments;
    /**
     * The component copyright
     */
    private String copyright;
    /**
     * The latest version
     */
    private String latestVersion;
    /**
     * The set of managed versions
     */
    private Set<String> versions;
    /**
     * The map of all available versions
     */
    private Map<String, Long> allVersions;
    /**
     * The list of managed references
     */
    private List<String> references;
    /**
     * The list of topics
     */
    private List<String> topics;
    /**
     * The list of detected languages
     */
    private List<String> languages;
    /**
     * The list of linked licenses
     */
    private List<String> licenses;
    /**
     * The list of linked vulnerabilities
     */
    private List<String> vulnerabilities;
    /**
     * Flag to apply the update to linked files
     */
    private Boolean updateFiles;
    /**
     * Flag to apply the update to linked components
     */
    private Boolean updateLinked;

    /**
     * All fields stay null unless present in the request body, so callers must treat null as not
     * supplied; the Boolean flags are boxed for the same reason.
     */
    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getRepository() {
        return repository;
    }

    public String getDescription() {
        return description;
    }

    public String getComments() {
        return comments;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Set<String> getVersions() {
        return versions;
    }

    /**
     * Keys are version strings mapped to Long values, the same shape getAllVersions returns in
     * ComponentReadService.
     */
    public Map<String, Long> getAllVersions() {
        return allVersions;
    }

    public List<String> getReferences() {
        return references;
    }

    public List<String> getTopics() {
        return topics;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public List<String> getLicenses() {
        return licenses;
    }

    public List<String> getVulnerabilities() {
        return vulnerabilities;
    }

    public Boolean getUpdateFiles() {
        return updateFiles;
    }

    public Boolean getUpdateLinked() {
        return updateLinked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * The set is stored as given, not copied, so later changes by the caller show through the
     * getter.
     */
    public void setVersions(final Set<String> versions) {
        this.versions = versions;
    }

    public void setAllVersions(final Map<String, Long> allVersions) {
        this.allVersions = allVersions;
    }

    public void setReferences(List<String> references) {
        this.references = references;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public void setLicenses(List<String> licenses) {
        this.licenses = licenses;
    }

    public void setVulnerabilities(List<String> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }

    /**
     * Boxed flag: null is distinct from false, so the reader must decide what an absent flag means
     * before unboxing.
     */
    public void setUpdateFiles(Boolean updateFiles) {
        this.updateFiles = updateFiles;
    }

    public void setUpdateLinked(Boolean updateLinked) {
        this.updateLinked = updateLinked;
    }
}
