/*
 * Reads and deletes KPI vertices in the OrientDB graph. Each method builds a traverse expression
 * that starts from a project or BOM id and follows out-edges of the named classes. It then filters
 * the reached vertices by class and runs the query through the GraphDao helpers. findByBom and
 * deleteByBom use the same traversal and filter, so whatever one finds is what the other deletes.
 */
package com.brinorix.sca.scar.server.kpi.dao;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.kpi.structure.KPIClassDefinition;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.util.Guards;
import com.orientechnologies.orient.core.db.ODatabasePool;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jooq.Query;

public class KPIDao extends GraphDao<KPIVertex> {


    public KPIDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, KPIClassDefinition.V.VKPI);
    }

    /**
     * Follows EVersion and then EKPI out-edges to a depth of 2, so the walk can reach a KPI two
     * hops from the project. The class filter keeps only VKPI vertices from everything the walk
     * passes through.
     */
    public Collection<KPIVertex> findByProject(String projectId) {
        Collection<String> projections = List.of(
                TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EVersion.name()),
                TraverseType.OUT_DEFINED.value(KPIClassDefinition.E.EKPI.name())
        );
        Query query = queryBuilder.selectFrom(traverse(projections,
                projectId,
                2))
                .where(MetaFields.clazz.eq(KPIClassDefinition.V.VKPI.name()));
        return listDomain(definition::newInstance, query, definition.name());
    }


    /**
     * The traversal also returns the BOM it starts from, so VBom is excluded. Any other vertex
     * reached over an EKPI edge is treated as that BOM's KPI vertex.
     */
    public Optional<KPIVertex> findByBom(String bomId) {
        Guards.notBlank(bomId);
        Query query = queryBuilder.selectFrom(traverse(TraverseType.OUT_DEFINED.value(KPIClassDefinition.E.EKPI.name()),
                bomId))
                .where(MetaFields.clazz.ne(BOMClassDefinition.V.VBom.name()));
        return findBy__(query);
    }

    public void deleteByBom(String bomId) {
        Guards.notBlank(bomId);
        String queryKPI = traverse(TraverseType.OUT_DEFINED.value(KPIClassDefinition.E.EKPI.name()),
                bomId);
        Query query = queryBuilder.selectFrom(queryKPI)
                .where(MetaFields.clazz.ne(BOMClassDefinition.V.VBom.name()));
        // Deletes every vertex the select matches and closes the command's result within the same
        // session.
        execute(session -> session.command(deleteVertex(query)).close());
    }
}
