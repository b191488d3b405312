package com.brinorix.sca.scar.server.component.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.api.resource.ComponentResource;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

/**
 * Bean representing a {@link com.brinorix.sca.scar.server.component.domain.ComponentVertex}
 */
public class ComponentView extends NamedView {

    /**
     * The BOM ID (not exposed to external)
     */
    @JsonIgnore
    private final String bomId;
    /**
     * The SCA Id in case the component is linked to an SCA
     */
    private String scaId;
    /**
     * The component 'source'
     */
    private String source;
    /**
     * The component 'category'
     */
    private String category;
    /**
     * The set of managed versions
     */
    private final Set<String> versions = new HashSet<>();
    /**
     * The set of managed references
     */
    private final Set<String> references = new HashSet<>();
    /**
     * The list of topics
     */
    private final Set<String> topics = new HashSet<>();
    /**
     * The set of detected languages
     */
    private final Set<String> languages = new HashSet<>();
    /**
     * The set of license references
     */
    private final List<LightLicenseView> licenses = new ArrayList<>();
    /**
     * The set of vulnerability references
     */
    private final List<LightVulnerabilityView> vulnerabilities = new ArrayList<>();
    /**
     * The component 'path'
     */
    private String path;
    /**
     * The latest version
     */
    private String latestVersion;
    /**
     * The repository link
     */
    private String repository;
    /**
     * The repository type
     */
    private String repositoryType;
    /**
     * The component description
     */
    private String description;
    /**
     * The component comments
     */
    private String comments;
    /**
     * The up to date status
     */
    private String upToDate;
    /**
     * The component copyright
     */
    private String copyright;
    /**
     * The component modified status
     */
    private boolean modified;
    /**
     * The component counter
     */
    private CounterView counter;
    /**
     * All available versions
     */
    private final Collection<ComponentVersionView> allVersions = new ArrayList<>();

    /**
     * The list of linked files
     */
    private Collection<FileView> files = new ArrayList<>();

    /**
     * The declared_in
     */
    private String declaredBy;

    /**
     * The hypermedia anchors
     */
    @InjectLinks({
            // Self link: if component proceed from BOM, link to Bom hierarchy, otherwise link to a simple component
            @InjectLink(rel = "self", resource = BomResource.class, method = "getComponent", condition = "${instance.bomId!=null}", bindings = {
                    @Binding(name = "bomId", value = "${instance.bomId}"),
                    @Binding(name = "componentId", value = "${instance.id}")
            }),
            @InjectLink(rel = "self", resource = ComponentResource.class, method = "getComponent", condition = "${instance.bomId==null}", bindings = {
                    @Binding(name = "componentId", value = "${instance.id}")
            }),
            // Files link: only available if component is coming from a BOM
            @InjectLink(rel = "files", resource = BomResource.class, method = "getFiles", condition = "${instance.bomId!=null}", bindings = {
                    @Binding(name = "bomId", value = "${instance.bomId}"),
                    @Binding(name = "componentId", value = "${instance.id}")
            }),
            // Dependencies link: only available if component is linked to an SCA server
            @InjectLink(rel = "dependencies", resource = ComponentResource.class, method = "getDependencies", condition = "${instance.scaId!=null && !instance.scaId.isEmpty()}", bindings = {
                    @Binding(name = "componentId", value = "${instance.id}")
            })
    })
    private List<Link> links;

    /**
     * Create the bean instance
     */
    public ComponentView(String originalId, String id, String name, String bomId) {
        // A null bomId marks a component not reached through a BOM; the link conditions on the
        // links field switch the self link and drop the files link on that value.
        super(originalId, id, name);
        this.bomId = bomId;
    }

    /**
     * Create the bean instance
     */
    public ComponentView(String originalId, String id, String name) {
        // Delegates with a null bomId, so views built this way get the ComponentResource self link
        // and never a files link.
        this(originalId, id, name, null);
    }

    /**
     * @return the BOM ID
     */
    public String getBomId() {
        return bomId;
    }

    /**
     * @return the SCA Id
     */
    public String getScaId() {
        return scaId;
    }

    /**
     * Set the SCA ID
     *
     * @param scaId The SCA Id
     */
    public void setScaId(String scaId) {
        this.scaId = scaId;
    }

    /**
     * @return the component source
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the component source
     *
     * @param source The component source
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the component category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set the component category
     *
     * @param category The component category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return the component versions
     */
    public Set<String> getVersions() {
        return versions;
    }

    /**
     * Add a version to the list
     *
     * @param version The version
     */
    public void addVersion(String version) {
        // Versions go through Opt.ofBlankString, so presumably blank input is dropped rather than
        // stored; being a set, a repeated version is kept once.
        Opt.ofBlankString(version).ifPresent(versions::add);
    }

    /**
     * @return the component references
     */
    public Set<String> getReferences() {
        return references;
    }

    /**
     * Add a reference to the list
     *
     * @param reference The reference
     */
    public void addReference(String reference) {
        // References follow the same rule as versions: filtered through Opt.ofBlankString and
        // deduplicated by the set.
        Opt.ofBlankString(reference).ifPresent(references::add);
    }

    /**
     * @return the component licenses
     */
    public List<LightLicenseView> getLicenses() {
        return licenses;
    }

    /**
     * Add a license reference to the list
     *
     * @param license The license reference
     */
    public void addLicense(LightLicenseView license) {
        // Licenses are a list with no filtering, so null entries and duplicates are kept as given.
        licenses.add(license);
    }

    /**
     * @return the component vulnerabilities
     */
    public List<LightVulnerabilityView> getVulnerabilities() {
        return vulnerabilities;
    }

    /**
     * Add a vulnerability reference to the list
     *
     * @param vulnerability The vulnerability reference
     */
    public void addVulnerability(LightVulnerabilityView vulnerability) {
        // Like licenses, vulnerabilities are appended unfiltered, so nulls and duplicates stay in
        // the list.
        vulnerabilities.add(vulnerability);
    }

    /**
     * @return the component topics
     */
    public Set<String> getTopics() {
        return topics;
    }

    /**
     * Add a topic to the component
     *
     * @param topic The topic to add
     */
    public void addTopic(String topic) {
        // Topics are filtered through Opt.ofBlankString and deduplicated like versions, unlike the
        // declared list type in FullUpdateRequest.
        Opt.ofBlankString(topic).ifPresent(topics::add);
    }

    /**
     * @return the detected languages
     */
    public Set<String> getLanguages() {
        return languages;
    }

    /**
     * Add a language to the list
     *
     * @param language The language to add
     */
    public void addLanguage(String language) {
        // Languages follow the same filtered, deduplicated rule as topics.
        Opt.ofBlankString(language).ifPresent(languages::add);
    }

    /**
     * @return the component path
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the component path
     *
     * @param path The component path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the component latest version
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Set the component latest version
     *
     * @param latestVersion The component latest version
     */
    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * @return the component repository
     */
    public String getRepository() {
        return repository;
    }

    /**
     * Set the component repository
     *
     * @param repository The component repository
     */
    public void setRepository(String repository) {
        this.repository = repository;
    }

    /**
     * @return the component description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the component description
     *
     * @param description The component description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the component comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * Set the component comments
     *
     * @param comments The component comments
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * @return the component up to date status
     */
    public String getUpToDate() {
        return upToDate;
    }

    /**
     * Set the component up to date status
     *
     * @param upToDate The component up to date status
     */
    public void setUpToDate(String upToDate) {
        this.upToDate = upToDate;
    }

    /**
     * @return the component copyright
     */
    public String getCopyright() {
        return copyright;
    }

    /**
     * Set the component copyright
     *
     * @param copyright The component copyright
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * @return the component modified status
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Set the component modified status
     *
     * @param modified true if modified, false otherwise
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * @return the component counter
     */
    public CounterView getCounter() {
        return counter;
    }

    /**
     * Set the component counter
     *
     * @param counter The counter
     */
    public void setCounter(CounterView counter) {
        this.counter = counter;
    }

    /**
     * @return all extra versions of the component
     */
    public Collection<ComponentVersionView> getAllVersions() {
        return allVersions;
    }

    /**
     * Set the value for all available versions
     *
     * @param versions All available versions
     */
    public void setAllVersions(Collection<ComponentVersionView> versions) {
        // This adds to the existing collection instead of replacing it, so calling it twice
        // accumulates both inputs; a null argument leaves the collection unchanged.
        Optional.ofNullable(versions).ifPresent(allVersions::addAll);
    }

    /**
     * @return the component anchors
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Set the component anchors
     *
     * @param links The links
     */
    public void setLinks(List<Link> links) {
        // Normally filled by the Jersey link injection from the InjectLinks annotations above,
        // which evaluate bomId, id and scaId on this instance.
        this.links = links;
    }

    /**
     * @return the linked files
     */
    public Collection<FileView> getFiles() {
        return files;
    }

    /**
     * Set the linked files
     *
     * @param files linked files
     */
    public void setFiles(Collection<FileView> files) {
        // Unlike the final collections above, this field is replaced, so a null argument makes
        // getFiles return null.
        this.files = files;
    }

    /**
     * @param repositoryType the repository type
     */
    public void setRepositoryType(String repositoryType) {
        this.repositoryType = repositoryType;
    }

    /**
     * @return the repository type
     */
    public String getRepositoryType() {
        return repositoryType;
    }

    /**
     * @return the 'declaredBy' if available
     */
    public String getDeclaredBy() {
        return declaredBy;
    }

    /**
     * Set the 'declaredBy'
     *
     * @param declaredBy The 'declaredBy'
     */
    public void setDeclaredBy(String declaredBy) {
        this.declaredBy = declaredBy;
    }
}
