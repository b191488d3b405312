/*
 * Wraps a graph vertex of class VComponent and stores component metadata as named properties, with
 * each getter reading a property under a Fields key and supplying a fallback default when none is
 * stored. Setters for versions, last version, all versions, references, topics, languages,
 * description, repo type and repository pass the old and new value to the edit recorder before
 * writing, while the remaining setters write directly. setUpToDate also writes a numeric sort key
 * next to the level name. copy builds a new vertex with the same name and copies properties named
 * by Fields onto it.
 */
package com.brinorix.sca.scar.server.component.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.risk.ObsolescenceLevel;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentVertex extends NamedVertex {

    /**
     * Builds a vertex from just a name; all other properties start absent, so the getters return
     * their defaults.
     */
    public ComponentVertex(String name) {
        super(name);
    }

    /**
     * Wraps an existing OrientDB vertex document, so the getters read whatever properties it
     * already holds.
     */
    public ComponentVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VComponent;
    }

    public String getScaId() {
        return getProperty(Fields.SCAID, "");
    }

    public void setScaId(String scaId) {
        setProperty(Fields.SCAID, scaId);
    }

    public String getCategory() {
        // With no stored value this returns the literal "Unknown category", not an empty string.
        return getProperty(Fields.CATEGORY, "Unknown category");
    }

    public void setCategory(String category) {
        // The not-empty predicate is handed to setProperty together with the value, unlike
        // setScaId.
        setProperty(Fields.CATEGORY, category, Predicates.notEmptyString());
    }

    public String getSource() {
        return getProperty(Fields.SOURCE, "Unknown source");
    }

    public void setSource(String source) {
        setProperty(Fields.SOURCE, source, Predicates.notEmptyString());
    }

    public String getPath() {
        return getProperty(Fields.PATH, "/");
    }

    public void setPath(String path) {
        setProperty(Fields.PATH, path, Predicates.notEmptyString());
    }

    public Set<String> getVersions() {
        // The supplier gives a fresh empty HashSet when the property is absent.
        return getProperty(Fields.VERSIONS, HashSet::new);
    }

    public void setVersions(Set<String> versions) {
        // The old value must be read before setProperty runs; swapping the two lines would record
        // the new set against itself. HashSet::new supplies the empty default used by the
        // recorder.
        getEditRecorder().record(getVersions(), versions, HashSet::new);
        setProperty(Fields.VERSIONS, versions);
    }

    public String getLastVersion() {
        return getProperty(Fields.LASTVERSION, "");
    }

    public void setLastVersion(String lastVersion) {
        // Same order rule as setVersions, with "" as the recorder's empty value.
        getEditRecorder().record(getLastVersion(), lastVersion, "");
        setProperty(Fields.LASTVERSION, lastVersion);
    }

    public Map<String, Long> getAllVersions() {
        // An empty LinkedHashMap is the default; its entries are version names mapped to Long
        // values.
        return getProperty(Fields.ALLVERSIONS, LinkedHashMap::new);
    }

    public void setAllVersions(Map<String, Long> allVersions) {
        getEditRecorder().record(getAllVersions(), allVersions, LinkedHashMap::new);
        setProperty(Fields.ALLVERSIONS, allVersions);
    }

    public List<String> getReferences() {
        return getProperty(Fields.REFERENCES, ArrayList::new);
    }

    public void setReferences(List<String> references) {
        getEditRecorder().record(getReferences(), references, ArrayList::new);
        setProperty(Fields.REFERENCES, references);
    }

    public List<String> getTopics() {
        return getProperty(Fields.TOPICS, ArrayList::new);
    }

    public void setTopics(List<String> topics) {
        getEditRecorder().record(getTopics(), topics, ArrayList::new);
        setProperty(Fields.TOPICS, topics);
    }

    public List<String> getLanguages() {
        return getProperty(Fields.LANGUAGES, ArrayList::new);
    }

    public void setLanguages(List<String> languages) {
        getEditRecorder().record(getLanguages(), languages, ArrayList::new);
        setProperty(Fields.LANGUAGES, languages);
    }

    public String getDescription() {
        return getProperty(Fields.DESCRIPTION, "");
    }

    public void setDescription(String description) {
        getEditRecorder().record(getDescription(), description, "");
        setProperty(Fields.DESCRIPTION, description);
    }

    public String getRepoType() {
        return getProperty(Fields.REPOTYPE, "");
    }

    public void setRepoType(String repoType) {
        getEditRecorder().record(getRepoType(), repoType, "");
        setProperty(Fields.REPOTYPE, repoType);
    }

    public String getRepository() {
        return getProperty(Fields.REPOSITORY, "");
    }

    public void setRepository(String repository) {
        getEditRecorder().record(getRepository(), repository, "");
        setProperty(Fields.REPOSITORY, repository);
    }

    public String getComments() {
        return getProperty(Fields.COMMENTS, "");
    }

    public void setComments(String comments) {
        setProperty(Fields.COMMENTS, comments);
    }

    /**
     * Returns 0L when no file count is stored.
     */
    public Long countFiles() {
        return getProperty(Fields.COUNT_FILES, 0L);
    }

    public void setCountFiles(Long countFiles) {
        setProperty(Fields.COUNT_FILES, countFiles);
    }

    public Long countSnippets() {
        return getProperty(Fields.COUNT_SNIPPETS, 0L);
    }

    public void setCountSnippets(Long countSnippets) {
        setProperty(Fields.COUNT_SNIPPETS, countSnippets);
    }

    public String getUpToDate() {
        // Defaults to the name of ObsolescenceLevel.UNKNOWN, so callers always get a level name
        // string.
        return getProperty(Fields.UPTODATE, ObsolescenceLevel.UNKNOWN.name());
    }

    /**
     * Two properties are written: the level name under UPTODATE and a number under UPTODATE_SORT.
     * For a name that ObsolescenceLevel.valueOf accepts, the number is that level's getOrder
     * value. The sort key is written even when the name itself fails the not-empty predicate.
     */
    public void setUpToDate(String upToDate) {
        setProperty(Fields.UPTODATE, upToDate, Predicates.notEmptyString());
        // Sort key: blank or unrecognised levels fall back to 99
        setProperty(Fields.UPTODATE_SORT, Opt.ofBlankString(upToDate)
                .map(Functions.evictThrowable(ObsolescenceLevel::valueOf))
                .map(ObsolescenceLevel::getOrder)
                .orElse(99)
        );
    }

    public String getCopyright() {
        return getProperty(Fields.COPYRIGHT, "");
    }

    public void setCopyright(String copyright) {
        setProperty(Fields.COPYRIGHT, copyright);
    }

    public boolean isModified() {
        // Returns false when the flag was never set.
        return getProperty(Fields.MODIFIED, false);
    }

    public void setModified(boolean modified) {
        setProperty(Fields.MODIFIED, modified);
    }

    public Integer getLicenseIndex() {
        // Defaults to 0 when absent.
        return getProperty(Fields.LICENSE_INDEX, 0);
    }

    public void setLicenseIndex(Integer licenseIndex) {
        setProperty(Fields.LICENSE_INDEX, licenseIndex);
    }

    public Integer getVulnerabilityIndex() {
        // Unlike the license index this has no default and returns null when absent.
        return getPropertyOrNull(Fields.VULNERABILITY_INDEX);
    }

    public void setVulnerabilityIndex(Integer vulnerabilityIndex) {
        setProperty(Fields.VULNERABILITY_INDEX, vulnerabilityIndex);
    }

    /**
     * Property keys under which the values above are stored; copy hands this class to
     * VertexUtils.getFieldNames to get the names it transfers.
     */
    public static class Fields {

        public static final String SCAID = "scaId";
        public static final String CATEGORY = "category";
        public static final String SOURCE = "source";
        public static final String PATH = "path";
        public static final String VERSIONS = "versions";
        public static final String LASTVERSION = "lastVersion";
        public static final String ALLVERSIONS = "allVersions";
        /**
         * The stored key is "refs", not "references".
         */
        public static final String REFERENCES = "refs";
        public static final String TOPICS = "topics";
        public static final String LANGUAGES = "languages";
        public static final String DESCRIPTION = "description";
        public static final String REPOTYPE = "repoType";
        public static final String REPOSITORY = "repository";
        public static final String COMMENTS = "comments";
        /**
         * Counts are stored under the short keys "cfiles" and "csnippets".
         */
        public static final String COUNT_FILES = "cfiles";
        public static final String COUNT_SNIPPETS = "csnippets";
        public static final String UPTODATE = "upToDate";
        public static final String UPTODATE_SORT = "upToDateSort";
        public static final String MODIFIED = "modified";
        public static final String COPYRIGHT = "copyright";
        public static final String LICENSE_INDEX = "licenseIndex";
        public static final String VULNERABILITY_INDEX = "vulnerabilityIndex";
    }

    /**
     * The copy is built from the name only, so it gets a new vertex rather than this one's
     * identity. getPropertyOrNull means absent properties are copied as null, not as the getters'
     * defaults.
     */
    public ComponentVertex copy() {
        var copiedVertex = new ComponentVertex(getName());
        VertexUtils.getFieldNames(Fields.class).forEach(f -> copiedVertex.setProperty(f, getPropertyOrNull(f)));
        return copiedVertex;
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        visitor.visit(this);
    }
}
