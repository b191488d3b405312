package com.brinorix.sca.scar.server.license.dao;

import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V;
import com.brinorix.sca.scar.server.core.dao.FindConfiguration;
import com.brinorix.sca.scar.server.core.dao.PaginationConfiguration;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.jooq.Field;
import org.jooq.Query;
import org.jooq.Record;
import org.jooq.SelectWhereStep;
import org.jooq.SortOrder;
import org.jooq.impl.DSL;

public class LicenseDao extends GraphDao<LicenseVertex> {

    public static class Fields {
        public static final Field<String> SPDX_ID = DSL.field("spdxId", String.class);
    }

    /**
     * Whitelist of sort keys for findAll. Requested names outside it are dropped and never reach
     * the ORDER BY text.
     */
    private static final Set<String> SORTABLE_FIELDS = Set.of(
            LicenseVertex.Fields.SPDX_ID,
            LicenseVertex.Fields.TITLE,
            LicenseVertex.Fields.DESCRIPTION,
            LicenseVertex.Fields.CATEGORY,
            LicenseVertex.Fields.EXCEPTIONS,
            LicenseVertex.Fields.PROPERTIES,
            LicenseVertex.Fields.URL,
            LicenseVertex.Fields.TEXT);

    /**
     * Binds the DAO to the VLicense class, so definition.name() and definition::newInstance below
     * refer to license vertices.
     */
    public LicenseDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, BOMClassDefinition.V.VLicense);
    }

    /**
     * Find a license by its SPDX identifier
     *
     * @param spdxId A SPDX identifier
     * @return An optional license
     */
    public Optional<LicenseVertex> findBySpdxId(final String spdxId) {
        final List<LicenseVertex> result = listDomain(definition::newInstance,
                queryBuilder.selectFrom(definition.name()).where(Fields.SPDX_ID.eq(spdxId)),
                spdxId);
        return result.stream()
                .findFirst();
    }

    /**
     * A null configuration is allowed and gives the whole class, unsorted and unpaged.
     */
    public List<LicenseVertex> findAll(FindConfiguration findConfiguration) {
        final SelectWhereStep<Record> query = queryBuilder.selectFrom(definition.name());

        final Optional<FindConfiguration> fc = Optional.ofNullable(findConfiguration);

        // Sorting applies only when the sort list is non-empty. Every kept field gets the same
        // direction from isAscend, e.g. ["title","foo"] ascending becomes ORDER BY title ASC,
        // because foo is filtered out.
        fc.map(FindConfiguration::getSort)
                .filter(sc -> CollectionUtils.isNotEmpty(sc.getSort()))
                .map(sc -> sc.getSort().stream()
                        .filter(SORTABLE_FIELDS::contains)
                        .map(s -> DSL.field(s).sort(sc.isAscend() ? SortOrder.ASC : SortOrder.DESC))
                        .collect(Collectors.toList()))
                .ifPresent(query::orderBy);

        // Paging applies only when the limit is above zero; a limit of 0 or less returns the query
        // text without LIMIT or SKIP.
        final String queryAsString = fc.map(FindConfiguration::getPagination)
                .filter(p -> p.getLimit().intValue() > 0)
                .map(paginate(query)).orElseGet(query::toString);

        return super.listVertex(null, definition::newInstance,
                queryAsString);
    }

    /**
     * OrientDB takes the offset as SKIP, so it is appended after jOOQ renders the LIMIT. For
     * example, limit 20 with startAt 40 gives the rendered query followed by " SKIP 40".
     */
    private Function<PaginationConfiguration, String> paginate(SelectWhereStep<?> query) {
        return paginationConfiguration -> String.format("%s SKIP %d", query.limit(paginationConfiguration.getLimit())
                .toString(), paginationConfiguration.getStartAt());
    }

    public List<BomLicenseVertex> findBomLicenses(String bomId) {
        // The three steps pair in order with the three class names on the next line: out along
        // EPolicy, into the VLicensePolicy vertex, then out along EPolicyStatus.
        final var policyTraverseTypeChained = Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX, TraverseType.OUT_DEFINED_EDGE);
        final var policyProjection = TraverseType.concat(policyTraverseTypeChained, E.EPolicy.name(), V.VLicensePolicy.name(), E.EPolicyStatus.name());

        // From the bom, through its license policy, to the policy status edges
        final var policyStatusOfBom = traverse(policyProjection, bomId, 2);
        // Then from the policy status edges to the license vertices
        final var licenseAssociate = traverse(TraverseType.IN_DEFINED_VERTEX.value(V.VLicense.name()), policyStatusOfBom, 2);

        // Records of class VBom are left out of the final selection, leaving the license vertices
        // and the status edges that getBomLicenseVertices pairs up.
        return getBomLicenseVertices(licenseAssociate, V.VBom);
    }

    /**
     * Same pairing as findBomLicenses, starting one step later: from the policy straight along its
     * EPolicyStatus edges, and excluding VLicensePolicy records instead of VBom.
     */
    public List<BomLicenseVertex> findPolicyLicenses(String policyId) {
        final var policyStatus = traverse(TraverseType.OUT_DEFINED_EDGE.value(E.EPolicyStatus.name()), policyId, 1);
        final var licenseAssociate = traverse(TraverseType.IN_DEFINED_VERTEX.value(V.VLicense.name()), policyStatus, 2);

        return getBomLicenseVertices(licenseAssociate, V.VLicensePolicy);
    }


    /**
     * Returns the raw incoming ELicense edges of the license, unmapped, so callers see which
     * elements refer to it.
     */
    public List<OEdge> findElementToLicenseEdges(final String licenseId) {
        return listInEdge(e -> e, licenseId, E.ELicense);
    }

    public Long count() {
        return query(s -> s.countClass(definition.name()));
    }

    /**
     * Walks from the BOM along ECategory and then ELicense, and counts only the records whose
     * class is VLicense. The result is -1 when no row carries a count property.
     */
    public Long countByBom(String bomId) {
        return query(session -> {
            final var traverseComponent = traverse(TraverseType.OUT_DEFINED.value(E.ECategory.name()), bomId, 2);
            final var traverseLicense = traverse(TraverseType.OUT_DEFINED.value(E.ELicense.name()), traverseComponent, 2);
            final var query = queryBuilder.select(DSL.count().as("count"))
                    .from(traverseLicense)
                    .where(MetaFields.clazz.eq(V.VLicense.name())).toString();

            return session.query(query)
                    .stream().filter(r -> r.hasProperty("count"))
                    .map(r -> r.getProperty("count"))
                    .map(Long.class::cast)
                    .findFirst()
                    .orElse(-1L);
        });
    }

    /**
     * Makes a single pass over mixed results. Vertices become LicenseVertex objects, and edges are
     * indexed by the vertex they point to. Each license is then paired with its level, or UNKNOWN
     * when no edge points at it. When two edges point at the same license, the later one
     * overwrites the earlier. The result keeps the query's order of vertices.
     */
    private List<BomLicenseVertex> getBomLicenseVertices(String licenseAssociate, V vFromFilter) {
        return query(session -> {
            final Map<ORID, ComplianceLevel> licenceIdComplianceLevel = new HashMap<>();
            final List<LicenseVertex> licenseIdLicense = new ArrayList<>();

            final Query query = queryBuilder.selectFrom(licenseAssociate)
                    .where(MetaFields.clazz.ne(vFromFilter.name()));

            session.query(query.toString())
                    .forEachRemaining(oResult -> {
                        if (oResult.isVertex()) {
                            // isVertex was checked just above, so the Optional is present here.
                            licenseIdLicense.add(new LicenseVertex((OVertexDocument) oResult.getVertex().get()));
                        } else {
                            oResult.getEdge().ifPresent(edge -> {
                                // The edge's in property is the license vertex it points to; its
                                // identity is the key later matched against
                                // licenseVertex.getORID().
                                final var inProperty = (OVertexDocument) edge.getProperty(MetaFields.in.getName());
                                licenceIdComplianceLevel.put(inProperty.getIdentity(), ComplianceLevel.from(edge));
                            });
                        }
                    });

            return licenseIdLicense.stream()
                    .map(licenseVertex -> new BomLicenseVertex(licenseVertex, Optional.ofNullable(licenceIdComplianceLevel.get(licenseVertex.getORID())).orElse(ComplianceLevel.UNKNOWN)))
                    .collect(Collectors.toList());
        });
    }

}
