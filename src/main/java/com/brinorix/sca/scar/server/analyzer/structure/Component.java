/*
 * Groups the files and snippets matched to one component together with its metadata: versions,
 * licenses, vulnerabilities, repository data and release history. A component belongs to one
 * Category at a time, and each file or snippet points back to its component. setFiles, addFile,
 * setSnippets and addSnippet keep those back-references in step, and move transfers the component
 * between categories. Category.clean uses isEmpty to drop components that no longer hold files or
 * snippets. The explicit accessors take precedence over the Lombok ones of the same name.
 */
package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Component {

	private String scaId;
	private String name;
	private String path;
	private BomSource source;
	/**
	 * setFiles stores the caller's list itself, so addFile needs that list to be mutable, and
	 * later outside changes show up here.
	 */
	private List<FileElement> files = new ArrayList<>();
	private List<Snippet> snippets = new ArrayList<>();
	/**
	 * Version strings with no order; adding a string already present changes nothing.
	 */
	private Set<String> versions = new HashSet<>();
	/**
	 * Licenses and vulnerabilities are deduplicated by their own equals and hashCode.
	 */
	private Set<License> licenses = new HashSet<>();
	private Set<Vulnerability> vulnerabilities = new HashSet<>();
	private List<String> references = new ArrayList<>();
	private Category category;
	private String latestVersion;
	private String description;
	private String repositoryType;
	private String repository;
	private List<String> topics = new ArrayList<>();
	private List<String> languages = new ArrayList<>();
	/**
	 * LinkedHashMap keeps versions in first-insertion order. Putting an existing version again
	 * replaces its release value but keeps its place, so putting "1.0" then "2.0" then "1.0" still
	 * iterates 1.0, 2.0.
	 */
	private Map<String, Long> allVersions = new LinkedHashMap<>();
	private String comments;
	private String upToDate;
	private String linkedComponentId;
	private String copyrights;

	/* *********************************** Methods and low-level setters **************************************************** */

	public Component setFiles(final List<FileElement> files) {
		// Points every element of the new list at this component; files in the replaced list keep
		// their old back-reference.
		this.files = files;
		files.forEach(f -> f.setComponent(this));
		return this;
	}

	public Component addFile(final FileElement fileNode) {
		getFiles().add(fileNode);
		fileNode.setComponent(this);
		return this;
	}

	public Component setSnippets(final List<Snippet> snippets) {
		this.snippets = snippets;
		snippets.forEach(s -> s.setComponent(this));
		return this;
	}

	public Component addSnippet(final Snippet snippet) {
		getSnippets().add(snippet);
		snippet.setComponent(this);
		return this;
	}

	public Component addVersion(final String version) {
		getVersions().add(version);
		return this;
	}

	public Component addLicense(final License license) {
		getLicenses().add(license);
		return this;
	}

	public Component addVulnerability(final Vulnerability vulnerability) {
		getVulnerabilities().add(vulnerability);
		return this;
	}

	public Component addReference(final String reference) {
		getReferences().add(reference);
		return this;
	}

	public Component addTopic(final String topic) {
		getTopics().add(topic);
		return this;
	}

	public Component addLanguage(final String language) {
		getLanguages().add(language);
		return this;
	}

	/**
	 * A repeated version overwrites the earlier release value, and a null release is stored as
	 * given.
	 */
	public void addToAllVersions(final String version, final Long release) {
		getAllVersions().put(version, release);
	}

	/**
	 * Only unlinks the file from this list; the file still points here until setComponent or
	 * FileElement.move changes it. List.remove matches by equals and removes only the first match.
	 */
	public void removeFile(final FileElement fileNode) {
		getFiles().remove(fileNode);
	}

	public void removeSnippet(final Snippet snippet) {
		getSnippets().remove(snippet);
	}

	/**
	 * Needs a current category, or getCategory() is null and the call fails. Category.remove finds
	 * this object by equals, which Component leaves at identity. Category.addComponent sets the
	 * back-reference again before appending.
	 */
	public void move(final Category category) {
		getCategory().remove(this);
		setCategory(category);
		category.addComponent(this);
	}

	/**
	 * True only when both files and snippets are empty; versions, licenses and the other metadata
	 * are not considered.
	 */
	public boolean isEmpty() {
		return getFiles().isEmpty() && getSnippets().isEmpty();
	}

	/* ************************************************** Getters **************************************************** */

	public String getScaId() {
		return scaId;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public BomSource getSource() {
		return source;
	}

	public List<FileElement> getFiles() {
		return files;
	}

	public List<Snippet> getSnippets() {
		return snippets;
	}

	public Set<String> getVersions() {
		return versions;
	}

	public Set<License> getLicenses() {
		return licenses;
	}

	public Set<Vulnerability> getVulnerabilities() {
		return vulnerabilities;
	}

	public List<String> getReferences() {
		return references;
	}

	public Category getCategory() {
		return category;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getDescription() {
		return description;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	public String getRepository() {
		return repository;
	}

	public List<String> getTopics() {
		return topics;
	}

	public List<String> getLanguages() {
		return languages;
	}

	public Map<String, Long> getAllVersions() {
		return allVersions;
	}

	public String getComments() {
		return comments;
	}

	public String getUpToDate() {
		return upToDate;
	}

	public String getLinkedComponentId() {
		return linkedComponentId;
	}

	public String getCopyrights() {
		return copyrights;
	}

	/* ************************************************** Setters **************************************************** */

	public void setScaId(String scaId) {
		this.scaId = scaId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSource(BomSource source) {
		this.source = source;
	}

	public void setVersions(Set<String> versions) {
		this.versions = versions;
	}

	public void setLicenses(Set<License> licenses) {
		this.licenses = licenses;
	}

	public void setVulnerabilities(Set<Vulnerability> vulnerabilities) {
		this.vulnerabilities = vulnerabilities;
	}

	public void setReferences(List<String> references) {
		this.references = references;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public void setTopics(List<String> topics) {
		this.topics = topics;
	}

	public void setLanguages(List<String> languages) {
		this.languages = languages;
	}

	public void setAllVersions(Map<String, Long> allVersions) {
		this.allVersions = allVersions;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setUpToDate(String upToDate) {
		this.upToDate = upToDate;
	}

	public void setLinkedComponentId(String linkedComponentId) {
		this.linkedComponentId = linkedComponentId;
	}

	public void setCopyrights(String copyrights) {
		this.copyrights = copyrights;
	}
}
