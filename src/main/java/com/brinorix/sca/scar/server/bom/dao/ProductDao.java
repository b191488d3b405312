package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.List;
import java.util.Optional;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.impl.DSL;

/**
 * DAO for product vertices. A product is linked to each of its projects by an ELink edge, which is
 * the edge BomDao follows back from a project to its product.
 */
public class ProductDao extends GraphDao<ProductVertex> {

    public ProductDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, BOMClassDefinition.V.VProduct);
    }

    /**
     * A null or empty name throws IllegalArgumentException; with several products of that name the
     * first one is kept.
     */
    public Optional<ProductVertex> findByName(String name) {
        // Matches the name exactly, unlike searchByName.
        Query query = queryBuilder.selectFrom(definition.name())
                .where(Fields.NAME.eq(Optional.ofNullable(name)
                        .filter(Predicates.notEmptyString())
                        .orElseThrow(IllegalArgumentException::new)));
        return listDomain(definition::newInstance, query, name).stream().findFirst();
    }

    /**
     * Products whose name contains the given text.
     */
    public List<ProductVertex> searchByName(String name) {
        // Wraps the text for LIKE, e.g. "core" becomes "%core%". A % or _ inside the text also
        // acts as a wildcard. A null or empty text throws IllegalArgumentException.
        String contains = "%".concat(Optional.ofNullable(name)
                .filter(Predicates.notEmptyString())
                .orElseThrow(IllegalArgumentException::new)
                .concat("%"));
        Query query = queryBuilder.selectFrom(definition.name()).where(Fields.NAME.like(contains));
        return listDomain(definition::newInstance, query, contains);
    }

    public void addProject(ProductVertex product, ProjectVertex project) {
        // The ELink edge goes out from the product to the project, the direction findProjects
        // follows.
        link(product, project, BOMClassDefinition.E.ELink);
    }

    /**
     * Runs on the caller's session, so the returned vertices stay bound to it.
     */
    public List<ProjectVertex> findProjects(ProductVertex product, ODatabaseSession session) {
        // Follows outgoing ELink edges from the product. Only VProject records are kept, which
        // drops the product itself and anything else the traversal reaches.
        Query query = queryBuilder
                .selectFrom(traverse(TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.ELink.name()), product.getId()))
                .where(MetaFields.clazz.eq(BOMClassDefinition.V.VProject.name()));
        return listVertex(session, ProjectVertex::new, query, BOMClassDefinition.V.VProject.name());
    }

    private static class Fields {
        private static final Field<String> NAME = DSL.field("name", String.class);
    }
}
