/*
 * Reads project vertices from an OrientDB graph and links BOMs to them, building queries with
 * jOOQ's DSL and running them through helpers inherited from GraphDao. Lookups by product start
 * from the traversal that traverseOut builds from the product and keep only records of the project
 * class. Each BOM hangs off its project through an EVersion edge whose "name" property holds the
 * version label, and most queries here walk those edges. Version details come from a nested
 * traversal that runs from a project across EVersion and on to each BOM's EPolicy and EKPI
 * targets. Each version edge found this way is then mapped into a VersionInfo.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.domain.VersionInfo;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.kpi.structure.KPIClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.ODirection;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;

public class ProjectDao extends GraphDao<ProjectVertex> {

    public ProjectDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, BOMClassDefinition.V.VProject);
    }

    /**
     * A null or empty name throws IllegalArgumentException before any query runs. The name must
     * match exactly among projects reached from productId, and only the first row listDomain
     * returns is kept.
     */
    public Optional<ProjectVertex> findByProductAndName(String productId, String name) {
        List<ProjectVertex> result = listDomain(definition::newInstance,
                selectFromByProduct(productId)
                        .and(Fields.NAME.eq(Optional.ofNullable(name)
                                .filter(Predicates.notEmptyString())
                                .orElseThrow(IllegalArgumentException::new))),
                definition.name(), name);
        return result.stream().findFirst();
    }

    public List<ProjectVertex> searchByProductAndName(String productId, String name) {
        // The name is wrapped in % on both ends, so it matches anywhere in the project name:
        // "core" becomes "%core%" and also matches "libcore-x". A null or empty name throws
        // IllegalArgumentException.
        String startWith = "%"
                .concat(Optional.ofNullable(name)
                        .filter(Predicates.notEmptyString())
                        .orElseThrow(IllegalArgumentException::new)
                        .concat("%"));
        return listDomain(definition::newInstance,
                selectFromByProduct(productId)
                        .and(Fields.NAME.like(startWith)),
                definition.name(), startWith);
    }

    /**
     * productId goes through Guards.notBlank before the traversal is built from it.
     */
    public List<ProjectVertex> findAllByProduct(String productId) {
        return listDomain(definition::newInstance,
                this.selectFromByProduct(Guards.notBlank(productId)),
                definition.name());
    }

    /**
     * Matches projects with no outgoing EVersion edge, which are projects that own no BOM version.
     * The condition is passed to where as raw OrientDB SQL text.
     */
    public List<ProjectVertex> findEmptyProjects() {
        return listDomain(definition::newInstance,
                this.queryBuilder.selectFrom(definition.name())
                        .where(String.format("outE(%s).size()=0", BOMClassDefinition.E.EVersion.name())),
                definition.name());
    }

    public Collection<String> findVersions(String id) {
        // An id that Opt.ofBlankString leaves empty throws IllegalArgumentException. The
        // traversal's results are narrowed to EVersion edge records only.
        Query query = this.queryBuilder.selectFrom(traverseOutEdge(
                Opt.ofBlankString(id).orElseThrow(IllegalArgumentException::new)))
                .where(MetaFields.clazz.eq(BOMClassDefinition.E.EVersion.name()));
        return this.listEdge(
                edge -> Optional.of(edge)
                        .filter(e -> e.getPropertyNames().contains("name"))
                        .map(e -> e.<String>getProperty("name"))
                        .orElse("Unknown"), query, BOMClassDefinition.E.EVersion.name());
    }

    public Collection<VersionInfo> findAllVersionInfo(String projectId) {
        // The inner traversal starts at projectId and follows outgoing EVersion edges. The outer
        // one reaches up to depth 2 from there over the EVersion, EPolicy and EKPI steps, so each
        // BOM's policy and KPI vertices are included.
        String traverseBom = traverse(
                Stream.of(TraverseType.IN_DEFINED_EDGE.value(BOMClassDefinition.E.EVersion.name()),
                        TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EPolicy.name()),
                        TraverseType.OUT_DEFINED.value(KPIClassDefinition.E.EKPI.name()))
                        .collect(Collectors.toList()),
                traverse(TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EVersion.name()),
                        projectId),
                2);
        // The project vertex is excluded, and edgeStream keeps only edge results, so each version
        // edge becomes one VersionInfo through from.
        return this.query(session ->
                session
                        .query(this.queryBuilder.selectFrom(traverseBom)
                                .where(MetaFields.clazz.ne(BOMClassDefinition.V.VProject.name())).toString())
                        .edgeStream().map(this::from).collect(Collectors.toList()));
    }

    public void addBom(ProjectVertex project, BomVertex bom, String newVersion) {
        // Sets the edge's "name" to newVersion; findVersions and from read the label back from
        // this property.
        this.linkWithUpdate(project, bom, BOMClassDefinition.E.EVersion, edge -> edge.setProperty("name", newVersion));
    }

    public Collection<String> findBomBuildConfiguration(String projectId) {
        // Reads the "scan" field of BOM vertices reached from the project, newest first by the
        // created field.
        Query query = this.queryBuilder
                .select(BomDao.Fields.SCAN)
                .from(this.traverseOut(projectId))
                .where(MetaFields.clazz.eq(BOMClassDefinition.V.VBom.name()))
                .orderBy(BomDao.Fields.CREATED.desc());
        return this.query(session ->
                session.query(query.getSQL(), BOMClassDefinition.V.VBom.name())
                        .stream()
                        .filter(r -> r.getPropertyNames().contains("scan"))
                        .map(r -> r.<String>getProperty("scan"))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Runs on the caller's session instead of opening its own.
     */
    public List<BomVertex> findBoms(ProjectVertex projectVertex, ODatabaseSession session) {
        Query query = this.queryBuilder
                .selectFrom(traverse(TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EVersion.name()),
                        projectVertex.getId()))
                .where(MetaFields.clazz.eq(BOMClassDefinition.V.VBom.name()));
        return listVertex(session, BomVertex::new, query.toString());
    }

    /**
     * Here a missing label becomes "UNKNOWN VERSION", not the "Unknown" used by findVersions. The
     * edge's target is taken as the BOM. Only its first EPolicy and first EKPI neighbours are
     * used. A missing policy leaves licensePolicy null, while a missing KPI gives an empty
     * KPIVertex.
     */
    private VersionInfo from(OEdge oVersion) {
        String version = Optional.of(oVersion)
                .filter(e -> e.getPropertyNames().contains("name"))
                .map(e -> e.<String>getProperty("name"))
                .orElse("UNKNOWN VERSION");
        BomVertex bom = new BomVertex(OVertexDocument.class.cast(oVersion.getTo()));
        LicensePolicyVertex licensePolicy = StreamSupport
                .stream(bom.getVertex().getVertices(ODirection.OUT, BOMClassDefinition.E.EPolicy.name()).spliterator(), false)
                .map(OVertexDocument.class::cast)
                .map(LicensePolicyVertex::new)
                .findFirst()
                .orElse(null);
        KPIVertex kpi = StreamSupport
                .stream(bom.getVertex().getVertices(ODirection.OUT, KPIClassDefinition.E.EKPI.name()).spliterator(), false)
                .map(OVertexDocument.class::cast)
                .map(KPIVertex::new)
                .findFirst().orElseGet(KPIVertex::new);

        return new VersionInfo(oVersion.getIdentity(), version, bom, licensePolicy, kpi);
    }

    /**
     * Gives the shared product-scoped query that callers narrow further with and().
     */
    private SelectConditionStep<Record> selectFromByProduct(String productId) {
        return this.queryBuilder.selectFrom(traverseOut(productId))
                .where(MetaFields.clazz.eq(definition.name()));
    }

    private static class Fields {
        private static final Field<String> NAME = DSL.field("name", String.class);
    }
}
