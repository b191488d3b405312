package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A file of a BOM. The licenses are not stored on the vertex: the DAOs fill them from the ELicense
 * edges.
 */
public class FileVertex extends NodeVertex {

    /**
     * Starts empty and never becomes null, because setLicenses turns null into an empty list.
     */
    private List<LicenseVertex> licenses = new ArrayList<>();

    public FileVertex(String name) {
        super(name);
    }

    public FileVertex(OVertexDocument vertex) {
        super(vertex);
    }

    /**
     * Goes through setLicenses, so the given list is copied and null becomes empty.
     */
    public FileVertex(OVertexDocument vertex, List<LicenseVertex> licenses) {
        super(vertex);
        setLicenses(licenses);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VFile;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    public String getPath() {
        // Missing string properties read as "" instead of null, here and in the getters below.
        return getProperty(Fields.PATH, "");
    }

    public void setPath(String path) {
        setProperty(Fields.PATH, path);
    }

    public String getSha256() {
        return getProperty(Fields.SHA256, "");
    }

    public void setSha256(String sha256) {
        setProperty(Fields.SHA256, sha256);
    }

    public String getSha1() {
        return getProperty(Fields.SHA1, "");
    }

    public void setSha1(String sha1) {
        setProperty(Fields.SHA1, sha1);
    }

    public String getMd5() {
        return getProperty(Fields.MD5, "");
    }

    public void setMd5(String md5) {
        setProperty(Fields.MD5, md5);
    }

    public Long getSize() {
        // Accepts any stored Number and widens it to long, so an Integer read back does not fail a
        // cast. A missing size reads as 0.
        return Optional.ofNullable(this.<Number>getPropertyOrNull(Fields.SIZE)).map(Number::longValue).orElse(0L);
    }

    public void setSize(Long size) {
        setProperty(Fields.SIZE, size);
    }

    public String getVersion() {
        return getProperty(Fields.VERSION, "");
    }

    public void setVersion(String version) {
        setProperty(Fields.VERSION, version);
    }

    public String getComments() {
        return getProperty(Fields.COMMENTS, "");
    }

    public void setComments(String comments) {
        setProperty(Fields.COMMENTS, comments);
    }

    public String getCopyright() {
        return getProperty(Fields.COPYRIGHT, "");
    }

    public void setCopyright(String copyright) {
        setProperty(Fields.COPYRIGHT, copyright);
    }

    public List<LicenseVertex> getLicenses() {
        // Returns the internal list itself, so a caller that adds or removes entries changes this
        // file's licenses.
        return licenses;
    }

    public void setLicenses(List<LicenseVertex> licenses) {
        // Copying into a new ArrayList means later changes to the caller's list do not reach this
        // file, and the held list stays mutable even if the given one was not.
        this.licenses = Optional.ofNullable(licenses).map(ArrayList::new).orElseGet(ArrayList::new);
    }

    /**
     * Property names stored on the vertex; copy() reads them by reflection.
     */
    public static class Fields {
        /**
         * A new stored property needs its name here, or copy() will leave it out.
         */
        public static final String PATH = "path";
        public static final String SHA256 = "sha256";
        public static final String SHA1 = "sha1";
        public static final String MD5 = "md5";
        public static final String SIZE = "size";
        public static final String VERSION = "version";
        public static final String COMMENTS = "comments";
        public static final String COPYRIGHT = "copyright";
    }

    /**
     * A detached vertex with the same name and stored properties; licenses and id are not carried
     * over.
     */
    public FileVertex copy() {
        // The name goes through the constructor because it is not among the names in Fields.
        FileVertex copiedVertex = new FileVertex(getName());
        // Each property is copied as is, and an absent one is written as null. The record id stays
        // with the original, so the copy is unsaved.
        VertexUtils.getFieldNames(Fields.class).forEach(f -> copiedVertex.setProperty(f, getPropertyOrNull(f)));
        return copiedVertex;
    }

    /**
     * Two stored files are equal when they are the same record, so files loaded separately can be
     * removed from one another's collections (moving files between components).
     */
    @Override
    public boolean equals(Object o) {
        // An unsaved file equals only itself. Saved files compare by ORID, so two wrappers loaded
        // separately for the same record are equal.
        return this == o || (o instanceof FileVertex && getORID().isPersistent()
                && getORID().equals(((FileVertex) o).getORID()));
    }

    @Override
    public int hashCode() {
        // Matches equals. The hash switches from identity to the ORID once the record is
        // persistent, so a file added to a HashSet before saving is afterwards under a different
        // hash.
        return getORID().isPersistent() ? getORID().hashCode() : System.identityHashCode(this);
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        // Double dispatch to the visitor's FileVertex overload.
        visitor.visit(this);
    }
}
