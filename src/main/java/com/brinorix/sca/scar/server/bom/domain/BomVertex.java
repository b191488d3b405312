package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.time.Instant;
import java.util.Optional;

/**
 * A BOM vertex. Dates are stored as epoch milliseconds (Long), as the DAO queries expect.
 */
public class BomVertex extends Vertex<SCArVertexVisitor> {

    /**
     * Property names of the stored record; they must match the names the DAO queries filter on.
     */
    public static final class Fields {
        public static final String CREATED = "created";
        public static final String UPDATED = "updated";
        public static final String AVAILABLE = "available";
        public static final String CATALOG = "catalog";
        public static final String SCAN = "scan";
        public static final String REVIEW_STEP = "reviewStep";
    }

    public BomVertex() {
        super();
        // Stored explicitly so queries filtering on "catalog <> true" do not depend on a missing value.
        setCatalog(false);
    }

    /**
     * Wraps a loaded record as is; unlike the no-argument constructor it does not set catalog.
     */
    public BomVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VBom;
    }

    public boolean isCatalog() {
        // A record with no catalog value reads as not the catalog.
        return getProperty(Fields.CATALOG, false);
    }

    public void setCatalog(boolean catalog) {
        setProperty(Fields.CATALOG, catalog);
    }

    public void setAvailable(boolean available) {
        setProperty(Fields.AVAILABLE, available);
    }

    /**
     * Never null: a BOM without a creation date (the catalog) reads as the epoch.
     */
    public Instant getCreated() {
        // Any stored Number is accepted, Integer or Long; e.g. 1000 reads as 1970-01-01T00:00:01Z.
        return Optional.ofNullable(this.<Number>getPropertyOrNull(Fields.CREATED)).map(n -> Instant.ofEpochMilli(n.longValue())).orElse(Instant.EPOCH);
    }

    public void setCreated(Instant created) {
        // A null instant stores null, so getCreated() then falls back to the epoch.
        setProperty(Fields.CREATED, Optional.ofNullable(created).map(Instant::toEpochMilli).orElse(null));
    }

    /**
     * Never null: a BOM never updated reads as its creation date.
     */
    public Instant getUpdated() {
        return Optional.ofNullable(this.<Number>getPropertyOrNull(Fields.UPDATED)).map(n -> Instant.ofEpochMilli(n.longValue())).orElseGet(this::getCreated);
    }

    public void setUpdated(Instant updated) {
        setProperty(Fields.UPDATED, Optional.ofNullable(updated).map(Instant::toEpochMilli).orElse(null));
    }

    /**
     * Index of the review step; a BOM never reviewed is at the first step (0).
     */
    public Integer getReviewStep() {
        return getProperty(Fields.REVIEW_STEP, 0);
    }

    public void setReviewStep(int reviewStep) {
        setProperty(Fields.REVIEW_STEP, reviewStep);
    }

    /**
     * The scanner configuration as JSON text.
     */
    public void setScannerConfiguration(String configuration) {
        // Empty text is not stored as a value.
        setProperty(Fields.SCAN, configuration, Predicates.notEmptyString());
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        visitor.visit(this);
    }
}
