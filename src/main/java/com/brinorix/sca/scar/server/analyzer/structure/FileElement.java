package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileElement {

	private FileNode fileNode;
	private String sha256;
	private String sha1;
	private String md5;
	private long size;
	private String copyrights;
	private String projectName;
	private String scaProject;
	private String scaVersion;
	/**
	 * Per-file licenses, kept apart from the owning component's license set and deduplicated by
	 * License equality.
	 */
	private Set<License> licenses = new HashSet<>();
	/**
	 * Set through Component.setFiles and Component.addFile or through move; setComponent alone
	 * does not add the file to that component's list.
	 */
	private Component component;

	/* *********************************** Methods and low-level setters **************************************************** */

	public void addLicense(final License license) {
		getLicenses().add(license);
	}

	/**
	 * Needs a current component, or the first call fails on null. The file is removed from the old
	 * owner's list, then Component.addFile appends it to the new owner and sets the back-reference
	 * again. If the new owner is the old one, the file ends up last in its list.
	 */
	public void move(final Component component) {
		getComponent().removeFile(this);
		setComponent(component);
		component.addFile(this);
	}

	/* ************************************************** Getters **************************************************** */

	public FileNode getFileNode() {
		return fileNode;
	}

	public String getSha256() {
		return sha256;
	}

	public String getSha1() {
		return sha1;
	}

	public String getMd5() {
		return md5;
	}

	public long getSize() {
		return size;
	}

	public String getCopyrights() {
		return copyrights;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getScaProject() {
		return scaProject;
	}

	public String getScaVersion() {
		return scaVersion;
	}

	public Set<License> getLicenses() {
		return licenses;
	}

	public Component getComponent() {
		return component;
	}

	/* ************************************************** Setters **************************************************** */

	public void setFileNode(FileNode fileNode) {
		this.fileNode = fileNode;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setCopyrights(String copyrights) {
		this.copyrights = copyrights;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setScaProject(String scaProject) {
		this.scaProject = scaProject;
	}

	public void setScaVersion(String scaVersion) {
		this.scaVersion = scaVersion;
	}

	public void setLicenses(Set<License> licenses) {
		this.licenses = licenses;
	}

	public void setComponent(Component component) {
		this.component = component;
	}
}
