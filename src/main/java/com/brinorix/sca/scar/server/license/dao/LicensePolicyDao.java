package com.brinorix.sca.scar.server.license.dao;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.OEdge;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * DAO of licence policy vertices. A policy's licences are edges whose class gives the compliance
 * status.
 */
public class LicensePolicyDao extends GraphDao<LicensePolicyVertex> {

    public static class Fields {
        /**
         * Query field for the policy name, used by findByName.
         */
        public static final Field<String> NAME = DSL.field("name", String.class);
    }

    public LicensePolicyDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, V.VLicensePolicy);
    }

    public Optional<LicensePolicyVertex> findByName(final String name) {
        // If several policies match, only the first returned is kept; no match gives an empty
        // Optional.
        return listDomain(definition::newInstance,
                queryBuilder.selectFrom(definition.name()).where(Fields.NAME.eq(name)),
                name)
                .stream()
                .findFirst();
    }

    public Long count() {
        return query(s -> s.countClass(definition.name()));
    }

    /**
     * Links the license to the policy with the given status edge (a subclass of EPolicyStatus).
     */
    public void addLicense(LicensePolicyVertex policy, LicenseVertex license, E status, ODatabaseSession session) {
        // The edge class carries the compliance, so status should be one of the ComplianceLevel
        // link statuses.
        link(policy, license, status, session);
    }

    /**
     * Removes the policy-to-license edges of the given type; EPolicyStatus removes every status.
     */
    public void removeLicense(LicensePolicyVertex policy, LicenseVertex license, E status, ODatabaseSession session) {
        unlink(policy, license, status, session);
    }

    /**
     * The EPolicy edges that point at the policy, from BOMs and from the catalog.
     */
    public Collection<OEdge> findBomToPolicyEdges(String policyId) {
        // Edges are returned as they are, the catalog's included, unlike findLinkedBoms.
        return listInEdge(e -> e, policyId, E.EPolicy);
    }

    /**
     * The BOMs that use the policy; the catalog, which has no KPIs, is left out.
     */
    public Collection<BomVertex> findLinkedBoms(String policyId) {
        // policyId must be an OrientDB record id of the form #cluster:position.
        final String from = new ORecordId(policyId).toString();
        // Follows EPolicy edges back to the vertices they come from; only VBom results are kept.
        final String projection = TraverseType.concat(Stream.of(TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX), E.EPolicy.name());
        return listVertex(BomVertex::new, queryBuilder.selectFrom(traverse(projection, from)).where(MetaFields.clazz.eq(V.VBom.name())),
                V.VBom.name())
                .stream()
                .filter(bom -> !bom.isCatalog())
                .collect(Collectors.toList());
    }
}
