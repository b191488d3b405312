/*
 * Gives typed access to one OrientDB vertex class described by a VClassDefinition, plus static
 * builders for traverse and delete-vertex SQL text. Reads, saves and deletes mirror the document
 * DAO: each goes through BaseDao.query or execute with an optional caller-held session. Vertex
 * listings drop records whose wrapper throws or reports itself invalid. Edge work creates or
 * removes edges between two wrapped vertices inside one execute call, after passing each vertex
 * through refreshIfNecessary. TraverseType supplies the projection fragments that the string
 * builders and queries splice in.
 */
package com.brinorix.sca.scar.server.orientdb.dao;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.EClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ODirection;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Field;
import org.jooq.Query;
import org.jooq.impl.DSL;
import org.slf4j.Logger;

public class GraphDao<DOMAIN extends Vertex<?>> extends BaseDao {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(GraphDao.class);

    protected final VClassDefinition definition;

    public GraphDao(ODatabasePool oDatabasePool, VClassDefinition definition) {
        super(oDatabasePool);
        // Guards.notNull is given an IllegalArgumentException supplier, so a null definition is
        // caught once here, at construction.
        this.definition = Guards.notNull(definition, Suppliers.illegalArgument("definition is mandatory"));
    }

    public static String traverseOut(String from) {
        // Uses depth 1 and forFrom true, e.g. traverseOut("#12:3") gives (traverse out() from
        // #12:3 maxdepth 1).
        return traverseOut(from, 1);
    }

    public static String deleteVertex(Query from) {
        // Uses toString rather than getSQL, so jOOQ inlines bind values and the resulting
        // statement needs no arguments.
        return deleteVertex(from.toString());
    }

    public static String deleteVertex(String from) {
        return deleteVertex(from, true);
    }

    public static String deleteVertex(String from, boolean forFrom) {
        // forFrom wraps the source in parentheses so a subquery such as a select or traverse can
        // be the target; false inserts the text as given.
        String toFormat = forFrom ? "delete vertex from (%s)" : "delete vertex from %s";
        return String.format(toFormat, from);
    }

    public static String traverseOut(String from, Integer maxDepth) {
        return traverseOut(from, maxDepth, true);
    }

    public static String traverseOut(String from, Integer maxDepth, boolean forFrom) {
        return traverse(TraverseType.OUT.value(), from, maxDepth, forFrom);
    }

    public static String traverseOutEdge(String from) {
        return traverseOutEdge(from, 1, true);
    }

    public static String traverseOutEdge(String from, Integer maxDepth, boolean forFrom) {
        return traverse(TraverseType.OUT_EDGE.value(), from, maxDepth, forFrom);
    }

    public static String traverse(String projection, String from) {
        return traverse(projection, from, 1);
    }

    public static String traverse(String projection, String from, Integer maxDepth) {
        return traverse(projection, from, maxDepth, true);
    }

    public static String traverse(String projection, String from, Integer maxDepth, boolean forFrom) {
        return traverse(Collections.singletonList(projection), from, maxDepth, forFrom);
    }
    public static String traverse(Collection<String> projections, String from) {
        return traverse(projections, from, 1, true);
    }
    public static String traverse(Collection<String> projections, String from, Integer maxdepth) {
        return traverse(projections, from, maxdepth, true);
    }
    public static String traverse(Collection<String> projections, String from, Integer maxDepth, boolean forFrom) {
        // Projections are joined with commas, and maxDepth becomes 1 when null; forFrom wraps the
        // whole statement in parentheses so it can serve as a FROM source. Example:
        // traverse(List.of("out()", "in()"), "#12:3", 2, true) gives (traverse out(),in() from
        // #12:3 maxdepth 2). A null projections collection or a null from throws
        // IllegalArgumentException, and an empty collection leaves the projection blank.
        String toFormat = "traverse %s from %s maxdepth %d";
        return String.format(forFrom ? "(".concat(toFormat).concat(")") : toFormat,
                Optional.ofNullable(projections).map(Collection::stream).map(s -> s.collect(Collectors.joining(",")))
                        .orElseThrow(IllegalArgumentException::new),
                Guards.notNull(from, Suppliers.illegalArgument("from is mandatory")),
                Objects.requireNonNullElse(maxDepth, 1));
    }

    //*******************************
    // SELECT
    //*******************************

    public List<DOMAIN> findAll() {
        return listDomain(definition::newInstance, queryBuilder.selectFrom(definition.name()));
    }

    public Optional<DOMAIN> findById(String id, ODatabaseSession session) {
        // Unlike the document DAO, blank ids such as spaces are treated like null and return empty
        // without a query.
        if (StringUtils.isNotBlank(id)) {
            Query query = queryBuilder.selectFrom(definition.name())
                    .where(BaseDao.MetaFields.rid.eq(id));
            // The id argument fills the ? rendered for the rid condition; only a single match
            // yields a value.
            return Optional.ofNullable(listDomain(session, definition::newInstance, query, id)).filter(l -> l.size() == 1)
                    .map(Collection::stream).flatMap(Stream::findFirst);
        }
        return Optional.empty();
    }

    public Optional<DOMAIN> findById(String id) {
        return findById(id, null);
    }

    //*******************************
    // SAVE/DELETE
    //*******************************
    public DOMAIN save(DOMAIN toSave) {
        return save(toSave, null);
    }

    public DOMAIN save(DOMAIN toSave, ODatabaseSession existingSession) {
        // The result is a new DOMAIN built from the record that session.save returns, not the
        // argument itself.
        return saveVertex(Guards.notNull(toSave, Suppliers.illegalArgument("element is mandatory")), definition::newInstance,
                existingSession);
    }

    public void delete(DOMAIN toDelete) {
        delete(toDelete, null);
    }

    public void delete(DOMAIN toDelete, ODatabaseSession existingSession) {
        deleteVertex(Guards.notNull(toDelete, Suppliers.illegalArgument("element is mandatory")), existingSession);
    }

    //*******************************
    // EDGE
    //*******************************
    public <TO extends Vertex<?>> void link(DOMAIN from, TO to, EClassDefinition type) {
        link(from, to, type, null, null);
    }

    public <TO extends Vertex<?>> void link(DOMAIN from, TO to, EClassDefinition type, ODatabaseSession exisingSession) {
        link(from, to, type, null, exisingSession);
    }

    public <TO extends Vertex<?>> void linkWithUpdate(DOMAIN from, TO to, EClassDefinition type, Consumer<OEdge> update) {
        linkWithUpdate(from, to, type, update, null);
    }

    public <TO extends Vertex<?>> void linkWithUpdate(DOMAIN from, TO to, EClassDefinition type, Consumer<OEdge> update, ODatabaseSession exisingSession) {
        link(from, to, type, update, exisingSession);
    }

    public <TO extends Vertex<?>> void link(DOMAIN from, TO to, EClassDefinition type, Consumer<OEdge> update, ODatabaseSession exisingSession) {
        Guards.notNull(from, Suppliers.illegalArgument("from vertex is mandatory"));
        Guards.notNull(to, Suppliers.illegalArgument("to vertex is mandatory"));
        execute(session -> {
            // Both endpoints go through refreshIfNecessary with the caller's session, and the edge
            // is created on the session that execute supplies. A null type creates it with the
            // class name of EClassDefinition.System.E.
            OEdge edge = session.newEdge(
                    refreshIfNecessary(from, exisingSession, session).getVertex(),
                    refreshIfNecessary(to, exisingSession, session).getVertex(),
                    Optional.ofNullable(type).orElse(EClassDefinition.System.E).name());
            // update runs before save, so any properties it sets on the edge are stored with it; a
            // null update skips this step.
            Optional.ofNullable(update).ifPresent(u -> update.accept(edge));
            session.save(edge);
        }, exisingSession);
    }

    public <TO extends Vertex<?>> void unlink(DOMAIN from, TO to, EClassDefinition type) {
        unlink(from, to, type, null);
    }

    public <TO extends Vertex<?>> void unlink(DOMAIN from, TO to, EClassDefinition type, ODatabaseSession existingSession) {
        Guards.notNull(type, Suppliers.illegalArgument("Edge type is mandatory"));
        Guards.notNull(to, Suppliers.illegalArgument("to vertex is mandatory"));
        // Removes only outgoing edges of from whose target id string equals to.getId() and whose
        // class is type or a subclass of it; from itself is checked in the private unlink.
        unlink(from, Predicates.and(
                e -> e.getTo().getIdentity().toString().equals(to.getId()),
                e -> checkEdgeType(e, type)),
                existingSession);
    }

    public void unlinkAll(DOMAIN from, EClassDefinition type, ODatabaseSession existingSession) {
        Guards.notNull(type, Suppliers.illegalArgument("Edge type is mandatory"));
        // Removes every outgoing edge of from whose class is type or a subclass of it, whatever
        // its target.
        unlink(from, e -> checkEdgeType(e, type), existingSession);
    }

    public boolean checkEdgeType(OEdge edge, EClassDefinition type) {
        // Matches the exact class or any subclass; an edge with no schema class throws
        // NoSuchElementException from orElseThrow.
        return edge.getSchemaType().orElseThrow().getName().equals(type.name()) ||
                edge.getSchemaType().get().isSubClassOf(type.name());
    }

    //*******************************
    //ITERATOR
    //*******************************

    public <TYPE> List<TYPE> listInEdge(Function<OEdge, TYPE> newInstance, String id, EClassDefinition edgeType) {
        // The id is normalised through ORecordId before it is spliced into the traverse text.
        String from = new ORecordId(Guards.notNull(id, Suppliers.illegalArgument("from is mandatory"))).toString();
        // Renders roughly as select from (traverse inE() from <rid> maxdepth 1) where @class = ?,
        // with edgeType's name as the argument. The @class equality keeps only edges of exactly
        // that class, not subclasses as checkEdgeType would.
        Query query = queryBuilder.selectFrom(traverse(TraverseType.IN_EDGE.value(), from, 1, true))
                .where(GraphDao.MetaFields.clazz.eq(edgeType.name()));
        return listEdge(newInstance, query, edgeType.name());
    }

    public <TYPE> List<TYPE> listEdge(Function<OEdge, TYPE> newInstance, Query query, Object... args) {
        return listEdge(null, newInstance, query, args);
    }

    public <TYPE> List<TYPE> listEdge(ODatabaseSession existSession, Function<OEdge, TYPE> newInstance, Query query, Object... args) {
        return query(session -> {
            try (OResultSet resultSet = session.query(query.getSQL(), args)) {
                // Edges are mapped as they come, with no error catching or validity filter, so a
                // throwing newInstance fails the whole call.
                return resultSet.edgeStream()
                .map(newInstance)
                .collect(Collectors.toList());
            }
        }, existSession);
    }

    public List<DOMAIN> listDomain(Function<OVertexDocument, DOMAIN> newInstance, Query query, Object... args) {
        return listVertex(newInstance, query, args);
    }

    public List<DOMAIN> listDomain(ODatabaseSession existSession, Function<OVertexDocument, DOMAIN> newInstance, Query query, Object... args) {
        // Renders with getSQL, so any ? placeholders must be matched by args in order.
        return listVertex(existSession, newInstance, query.getSQL(), args);
    }

    public <VERTEX extends Vertex<?>> List<VERTEX> listVertex(Function<OVertexDocument, VERTEX> newInstance, Query query, Object... args) {
        return listVertex(null, newInstance, query, args);
    }

    public <VERTEX extends Vertex<?>> List<VERTEX> listVertex(ODatabaseSession session, Function<OVertexDocument, VERTEX> newInstance, Query query, Object... args) {
        return listVertex(session, newInstance, query.getSQL(), args);
    }

    public <VERTEX extends Vertex<?>> List<VERTEX> listVertex(Function<OVertexDocument, VERTEX> newInstance, String query) {
        return listVertex(null, newInstance, query);
    }

    public List<DOMAIN> listByIndex(Function<OVertexDocument, DOMAIN> newInstance, String indexName, String keyValue) {
        // A null key is rejected before escaping. Backslashes are doubled before quotes are
        // escaped, because the other order would double the backslash added for each quote. For
        // example O'Brien becomes 'O\'Brien' and a\b becomes 'a\\b'.
        String key = Guards.notNull(keyValue, Suppliers.illegalArgument("Key value is mandatory"));
        //Escape backslashes and single quotes so the key stays a single string literal
        return listIndex(newInstance, indexName,
                "'" + key.replace("\\", "\\\\").replace("'", "\\'") + "'"
        );
    }

    //*******************************
    //HELPERS
    //*******************************
    private List<DOMAIN> listIndex(Function<OVertexDocument, DOMAIN> newInstance, String indexName, String keyValue) {

        // The index name and the quoted key are spliced in as text, and the query runs with no
        // arguments; expand(rid) turns matching index entries into the records they point to.
        String query = String.format("select expand(rid) from INDEX:%s where key = %s",
                Guards.notNull(indexName, Suppliers.illegalArgument("index name is mandatory")),
                Guards.notNull(keyValue, Suppliers.illegalArgument("Key value is mandatory")));

        return listVertex(null, newInstance, query);
    }

    private void unlink(DOMAIN from, Predicate<OEdge> unlinkRules, ODatabaseSession existingSession) {
        Guards.notNull(from, Suppliers.illegalArgument("from vertex is mandatory"));
        execute(
                session -> {
                    // Edges come from the vertex returned by refreshIfNecessary, in the OUT
                    // direction only, and each edge that passes unlinkRules is deleted on the
                    // session that execute supplies.
                    StreamSupport.stream(refreshIfNecessary(from, existingSession, session).getVertex().getEdges(ODirection.OUT).spliterator(), false)
                            //Filter edge to remove
                            .filter(unlinkRules)
                            //remove filtered edge
                            .forEach(session::delete);
                },
                existingSession
        );
    }

    /**
     * If 'alreadyOpenedSession' is present then elements are already attached to an opened session, in that case elements can be used and return as is.
     * If not, element should be reloaded to be attached to a new session.
     */
    private <T extends Vertex<?>> T refreshIfNecessary(T element, ODatabaseSession alreadyOpenedSession, ODatabaseSession session) {
        return Optional.of(element).filter(f -> !Objects.nonNull(alreadyOpenedSession))
                .orElseGet(() -> (T) element.definition().newInstance((OVertexDocument) session.load(element.getORID())));
    }


    /**
     * Traversal projection fragments; constants containing %s take a class name through
     * value(args) or concat, and the rest take none.
     */
    public enum TraverseType {
        IN("in()"),
        IN_EDGE("inE()"),
        IN_DEFINED_EDGE("inE(\"%s\")"),
        OUT_DEFINED_EDGE("outE(\"%s\")"),
        IN_DEFINED_VERTEX("inV(\"%s\")"),
        IN_VERTEX("inV()"),
        OUT("out()"),
        OUT_DEFINED("out(\"%s\")"),
        OUT_VERTEX("outV()"),
        OUT_DEFINED_VERTEX("outV(\"%s\")"),
        OUT_EDGE("outE()");

        private final String value;

        public static String concat(Stream<TraverseType> traverseTypes, String... args) {
            LinkedList<TraverseType> toConcat = Optional.ofNullable(traverseTypes)
                    .map(s -> s.collect(Collectors.toCollection(LinkedList::new)))
                    .filter(Predicates.notEmptyCollection())
                    .orElseThrow(IllegalArgumentException::new);
            // Joins the fragments with dots into one format string and fills each %s in order from
            // args. Example: concat(Stream.of(OUT_DEFINED_EDGE, IN_VERTEX), "Uses") gives
            // outE("Uses").inV(). A null stream throws IllegalArgumentException.
            return String.format(toConcat.stream().map(t -> t.value).collect(Collectors.joining(".")), (Object[]) args);
        }

        TraverseType(String value) {
            this.value = value;
        }

        public String value(String... args) {
            // String.format ignores surplus args and throws MissingFormatArgumentException when a
            // %s has no argument, e.g. OUT_DEFINED.value() called with nothing.
            return String.format(value, (Object[]) args);
        }
    }

    public static class MetaFields extends BaseDao.MetaFields {
        protected MetaFields() {
        }

        public static final Field<String> out = DSL.field("out", String.class);
        public static final Field<String> in = DSL.field("in", String.class);
    }

    protected Optional<DOMAIN> findBy__(Query query) {
        // Uses toString so bind values are inlined, and takes the first vertex without requiring
        // the match to be unique, unlike findById.
        return this.<DOMAIN>listVertex(definition::newInstance, query.toString())
                .stream().map(v -> v).findFirst();
    }

    protected <TYPE extends Vertex<?>> TYPE saveVertex(TYPE element, Function<OVertexDocument, TYPE> refresh) {
        return saveVertex(element, refresh, null);
    }

    protected <TYPE extends Vertex<?>> TYPE saveVertex(TYPE element, Function<OVertexDocument, TYPE> refresh, ODatabaseSession existingSession) {
        // With refresh, the record returned by session.save is rewrapped; with a null refresh, the
        // element itself is returned. session.save runs once either way.
        return (TYPE) query(session -> Optional.ofNullable(refresh).map(f -> f.apply((OVertexDocument) session.save(element.getVertex())))
                .orElseGet(() -> {
                    session.save(element.getVertex());
                    return element;
                }), existingSession);

    }

    protected <TYPE extends Vertex<?>> void deleteVertex(TYPE element, ODatabaseSession existingSession) {
        // Deletes only by the element's record id.
        query(session -> session.delete(element.getORID()), existingSession);
    }

    protected List<DOMAIN> listDomain(ODatabaseSession existSession, Function<OVertexDocument, DOMAIN> newInstance, String query, Object... args) {
        return listVertex(existSession, newInstance, query, args);
    }

    protected <VERTEX extends Vertex<?>> List<VERTEX> listVertex(ODatabaseSession existSession, Function<OVertexDocument, VERTEX> newInstance, String query, Object... args) {
        return query(session -> {
            try (OResultSet resultSet = session.query(query, args)) {
                // The list is fully collected before the result set closes. Wrappers that throw
                // and vertices reported invalid are dropped without error, and result order is
                // kept.
                return resultSet.vertexStream()
                        //convert object as Vertex
                        .map(OVertexDocument.class::cast)
                        //convert document in DOMAIN document wrapper and catch conversion error
                        .map(v -> {
                            try {
                                return Optional.of(newInstance.apply(v));
                            } catch (Throwable t) {
                                //Ignore error
                                return Optional.<VERTEX>empty();
                            }
                        })
                        //Filter mapping errors
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        //Filter invalid object
                        .filter(Vertex::isValid)
                        //Collect
                        .collect(Collectors.toList());
            }
        }, existSession);
    }

    protected Predicate<OVertexDocument> checkType(String className) {
        // True only for a non-null document whose class name equals className; a null or blank
        // className becomes null through defaultIfBlank, so the predicate then matches nothing.
        return oVertexDocument -> Optional.ofNullable(oVertexDocument).map(ODocument::getClassName)
                .filter(s -> s.equals(org.jooq.tools.StringUtils.defaultIfBlank(className, null)))
                .isPresent();
    }
}
