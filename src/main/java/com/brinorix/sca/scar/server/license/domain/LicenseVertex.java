package com.brinorix.sca.scar.server.license.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A license vertex, identified by its SPDX identifier.
 */
public class LicenseVertex extends Vertex<SCArVertexVisitor> {

    /**
     * These names are also the sort whitelist in LicenseDao, so renaming one changes which keys
     * findAll accepts.
     */
    public static final class Fields {

        // Unique identifier of the license
        public static final String SPDX_ID = "spdxId";

        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String CATEGORY = "category";
        public static final String EXCEPTIONS = "exceptions";
        public static final String PROPERTIES = "properties";
        public static final String URL = "url";
        public static final String TEXT = "text";
    }

    public LicenseVertex(final String spdxId) {
        setProperty(Fields.SPDX_ID, spdxId, Predicates.notEmptyString());
    }

    public LicenseVertex(final OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VLicense;
    }

    /**
     * Unlike the other getters, this returns null rather than a default when the id is absent.
     */
    public String getSpdxId() {
        return getPropertyOrNull(Fields.SPDX_ID);
    }

    public String getTitle() {
        return getProperty(Fields.TITLE, "");
    }

    public void setTitle(final String title) {
        setProperty(Fields.TITLE, title, Predicates.notEmptyString());
    }

    public String getDescription() {
        return getProperty(Fields.DESCRIPTION, "");
    }

    public void setDescription(final String description) {
        // Unlike setTitle, no predicate is passed here, and the same holds for properties, url and
        // text.
        setProperty(Fields.DESCRIPTION, description);
    }

    public String getCategory() {
        // A missing category reads as the name of LicenseCategory.UNKNOWN, not as an empty string.
        return getProperty(Fields.CATEGORY, LicenseCategory.UNKNOWN.name());
    }

    public void setCategory(final String category) {
        setProperty(Fields.CATEGORY, category, Predicates.notEmptyString());
    }

    public List<String> getExceptions() {
        // The supplier creates a new empty list each time the property is absent, so two calls do
        // not share one default list.
        return getProperty(Fields.EXCEPTIONS, ArrayList::new);
    }

    public void setExceptions(final List<String> exceptions) {
        setProperty(Fields.EXCEPTIONS, exceptions, Predicates.notEmptyCollection());
    }

    public Set<String> getProperties() {
        return getProperty(Fields.PROPERTIES, HashSet::new);
    }

    public void setProperties(final Set<String> properties) {
        setProperty(Fields.PROPERTIES, properties);
    }

    public String getUrl() {
        return getProperty(Fields.URL, "");
    }

    public void setUrl(final String url) {
        setProperty(Fields.URL, url);
    }

    public String getText() {
        return getProperty(Fields.TEXT, "");
    }

    public void setText(final String text) {
        setProperty(Fields.TEXT, text);
    }

    @Override
    public void accept(final SCArVertexVisitor visitor) {
        // Double dispatch: the call resolves to the visitor's overload for LicenseVertex.
        visitor.visit(this);
    }

    @Override
    protected Boolean isValid(final OVertexDocument vertex) {
        return Optional.ofNullable(vertex)
                .filter(v -> v.getPropertyNames().contains(Fields.SPDX_ID))
                .map(v -> (String) v.getProperty(Fields.SPDX_ID))
                .filter(Predicates.notEmptyString())
                .isPresent();
    }

}
