/*
 * Reads snippet vertices from the graph and counts them. Snippets are reached from a component
 * through EDeclaredBy edges and from a file through EPart edges. Public methods run their queries
 * through the inherited query helper. The overloads that take a session pass it on, and the
 * single-argument forms pass null. Counts come from an OrientDB count(*) over a traversal of depth
 * 2. searchDeclaredByFile walks back from a component's snippets to the file that holds them.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;
import com.orientechnologies.orient.core.sql.executor.OResult;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

public class SnippetDao extends GraphDao<SnippetVertex> {

    public SnippetDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, BOMClassDefinition.V.VSnippet);
    }

    /**
     * The name must be non-empty or IllegalArgumentException is thrown. A null or empty version
     * does not act as a wildcard: it matches only snippets whose version is null, so ("x", "")
     * becomes name = 'x' and version is null.
     */
    public Collection<SnippetVertex> findByNameAndVersion(String name, String version) {
        return listDomain(
                definition::newInstance,
                queryBuilder
                        .selectFrom(definition.name())
                        .where(Fields.NAME.eq(Optional.ofNullable(name)
                                .filter(Predicates.notEmptyString())
                                .orElseThrow(IllegalArgumentException::new)))
                        .and(Optional.ofNullable(version)
                                .filter(Predicates.notEmptyString())
                                .<Condition>map(Fields.VERSION::eq)
                                .orElseGet(Fields.VERSION::isNull)),
                name, version);
    }

    public Collection<SnippetVertex> findByComponent(String idComponent) {
        // Passes a null session, so the inherited query helper decides which session runs the
        // query.
        return findByComponent(idComponent, null);
    }

    public Collection<SnippetVertex> findByComponent(String idComponent, ODatabaseSession currentSession) {
        return findByLink(idComponent, BOMClassDefinition.E.EDeclaredBy, currentSession);
    }

    public Collection<SnippetVertex> findByFile(String idFile) {
        return findByFile(idFile, null);
    }

    public Collection<SnippetVertex> findByFile(String idFile, ODatabaseSession currentSession) {
        return findByLink(idFile, BOMClassDefinition.E.EPart, currentSession);
    }
    
    /**
     * Builds a traversal from the BOM over ECategory to depth 2 and passes that traversal text,
     * not an id, as the start of the EDeclaredBy count.
     */
    public Long countByBom(String bomId) {
        return query(session -> {
            String traverseComponent = traverse(TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.ECategory.name()),
                    bomId, 2);
           return countSnippets(traverseComponent, BOMClassDefinition.E.EDeclaredBy, session);
        });
    }
    public Long countByComponent(String componentId) {
        return query(session -> countSnippets(componentId, BOMClassDefinition.E.EDeclaredBy, session));
    }

    public FileVertex searchParentFileByComponent(String componentId) {
        return query(session -> searchDeclaredByFile(componentId, session));
    }

    public Long countByFile(String fileId) {
        return query(session -> countSnippets(fileId, BOMClassDefinition.E.EPart, session));
    }

    private Collection<SnippetVertex> findByLink(String idFrom, BOMClassDefinition.E linkType, ODatabaseSession currentSession) {
        // Joins the outgoing linkType edge step and the incoming VSnippet vertex step into one
        // projection string for the traversal.
        String projections = TraverseType.concat(
                Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                linkType.name(),
                BOMClassDefinition.V.VSnippet.name());
        // The traversal can also return the start record and records along the way, so only
        // vertices whose class is VSnippet are kept.
        return this.query(session -> session.query(queryBuilder.selectFrom(traverse(projections, idFrom)).toString())
                .vertexStream()
                .map(OVertexDocument.class::cast)
                .filter(v -> BOMClassDefinition.V.VSnippet.name().equals(v.getClassName()))
                .map(SnippetVertex::new)
                .collect(Collectors.toList()), currentSession);
    }

    /**
     * Counts VSnippet records within depth 2 of fromId along linkType. If no row carries "count",
     * the result is -1 rather than 0.
     */
    private Long countSnippets(String fromId, BOMClassDefinition.E linkType, ODatabaseSession session) {
        String traverseFile = traverse(TraverseType.OUT_DEFINED.value(linkType.name()),
                fromId,
                2);
        String query = this.queryBuilder.select(DSL.count().as("count"))
                .from(traverseFile)
                .where(MetaFields.clazz.eq(BOMClassDefinition.V.VSnippet.name()))
                .toString();
        return session.query(query)
                .stream()
                .filter(r -> r.hasProperty("count"))
                .map(r -> r.getProperty("count"))
                .map(Long.class::cast)
                .findFirst().orElse(-1L);
    }


    /**
     * Resolves the file that holds a component's snippets in two queries: first the file rid, then
     * that VFile's name and path.
     */
    @NotNull
    private FileVertex searchDeclaredByFile(String fromId, ODatabaseSession session) {
        // Looks up the EPart records whose snippet is declared by the component fromId, then takes
        // their "out" end as the file.
        String query = "select out from EPart where in in (select expand(in) from EDeclaredBy where out = ?)";

        // fromId is bound to the single ? placeholder, not concatenated into the SQL.
        final OResultSet rs = session.query(query, fromId);
        String result = null;
        while (rs.hasNext()) {
            final OResult item = rs.next();
            assert item != null;
            // Each row overwrites result, so when several EPart edges match, the last row's file
            // rid is used.
            result = item.getProperty("out").toString();
        }
        FileVertex fv = null;
        // When no EPart row matched, no second query runs and null is returned.
        if (result != null) {
            query = "select * from VFile where @rid = ?";
            final OResultSet rs2 = session.query(query, result);
            while (rs2.hasNext()) {
                final OResult item = rs2.next();
                assert item != null;
                // As above, the last VFile row read supplies the name and path.
                fv = new FileVertex(item.getProperty("name").toString());
                fv.setPath(item.getProperty("path").toString());
            }
        }
        return fv;
    }

    private static class Fields {
        private static final Field<String> NAME = DSL.field("name", String.class);
        private static final Field<String> VERSION = DSL.field("version", String.class);
    }
}
