/*
 * Queries and links file vertices in the BOM graph: attaching licenses and snippets to a file,
 * finding files under a component, a BOM, a snippet or a SHA-256 index entry, and counting files.
 * Lookups build traversal strings from edge and vertex class names, run them through a session
 * query, keep only records whose class is VFile and wrap each as a FileVertex. The license-aware
 * lookups also read each file's outgoing ELicense edges to fill its licenses. Overloads without a
 * session pass null on to GraphDao's link and query.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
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

import org.jooq.impl.DSL;

public class FileDao extends GraphDao<FileVertex> {
    public FileDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, BOMClassDefinition.V.VFile);
    }

    /**
     * Passes a null session to the three-argument overload, leaving session choice to GraphDao's
     * link.
     */
    public void addLicense(FileVertex file, LicenseVertex license) {
        this.addLicense(file, license, null);
    }

    public void addLicense(FileVertex file, LicenseVertex license, ODatabaseSession session) {
        link(file, license, BOMClassDefinition.E.ELicense, session);
    }

    public void addSnippet(FileVertex file, SnippetVertex snippet) {
        this.addSnippet(file, snippet, null);
    }

    /**
     * Snippets hang off a file through an outgoing EPart edge; findBySnippet walks that same edge
     * backwards.
     */
    public void addSnippet(FileVertex file, SnippetVertex snippet, ODatabaseSession session) {
        link(file, snippet, BOMClassDefinition.E.EPart, session);
    }

    /**
     * Two projections start at the component: one reaches files over EContains, the other
     * continues from those files over ELicense to licenses. License vertices reached this way are
     * dropped by the VFile filter in queryWithLicense, which instead reads licenses straight from
     * each file's edges.
     */
    public Collection<FileVertex> findByComponentWithLicense(String componentId) {
        final Collection<String> projections =
                Stream.of(
                                TraverseType.concat(
                                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                                        BOMClassDefinition.E.EContains.name(),
                                        BOMClassDefinition.V.VFile.name()),
                                TraverseType.concat(
                                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX,
                                                TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                                        BOMClassDefinition.E.EContains.name(),
                                        BOMClassDefinition.V.VFile.name(),
                                        BOMClassDefinition.E.ELicense.name(),
                                        BOMClassDefinition.V.VLicense.name()))
                        .collect(Collectors.toList());
        return query(
                (session) ->
                        queryWithLicense(session, traverse(projections, componentId))
                                .collect(Collectors.toList()));
    }

    public Optional<FileVertex> findByIdWithLicense(String id) {
        return this.findByIdWithLicense(id, null);
    }

    /**
     * Traverses from the given id toward its ELicense targets and returns the first VFile record
     * the traversal yields, or empty when none is a file.
     */
    public Optional<FileVertex> findByIdWithLicense(String id, ODatabaseSession currentSession) {
        String projection =
                TraverseType.concat(
                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                        BOMClassDefinition.E.ELicense.name(),
                        BOMClassDefinition.V.VLicense.name());
        return query(
                session -> queryWithLicense(session, traverse(projection, id)).findFirst(),
                currentSession);
    }

    public Collection<FileVertex> findByComponent(String idComponent) {
        return findByComponent(idComponent, null);
    }

    public Collection<FileVertex> findByComponent(String idComponent, ODatabaseSession currentSession) {
        String projections =
                TraverseType.concat(
                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                        BOMClassDefinition.E.EContains.name(),
                        BOMClassDefinition.V.VFile.name());
        // The class filter runs in Java on the traversal results, so records that are not VFile,
        // such as the starting component, never reach FileVertex.
        return query(
                session ->
                        session
                                .query(
                                        queryBuilder.selectFrom(traverse(projections, idComponent)).toString())
                                .vertexStream()
                                .map(OVertexDocument.class::cast)
                                .filter(v -> BOMClassDefinition.V.VFile.name().equals(v.getClassName()))
                                .map(FileVertex::new)
                                .collect(Collectors.toList()),
                currentSession);
    }

    /**
     * Walks two hops, BOM to components over ECategory and components to files over EContains,
     * passing 2 as the traversal depth argument; the session is explicitly null, so there is no
     * overload that reuses a caller's session.
     */
    public Collection<FileVertex> findByBom(String bomId) {
        final Collection<String> projections =
                Stream.of(
                                TraverseType.concat(
                                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                                        BOMClassDefinition.E.ECategory.name(),
                                        BOMClassDefinition.V.VComponent.name()),
                                TraverseType.concat(
                                        Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                                        BOMClassDefinition.E.EContains.name(),
                                        BOMClassDefinition.V.VFile.name()))
                        .collect(Collectors.toList());

        return query(
                session ->
                        session
                                .query(
                                        queryBuilder
                                                .selectFrom(traverse(projections, bomId, 2))
                                                .toString())
                                .vertexStream()
                                .map(OVertexDocument.class::cast)
                                .filter(v -> BOMClassDefinition.V.VFile.name().equals(v.getClassName()))
                                .map(FileVertex::new)
                                .collect(Collectors.toList()),
                null);
    }

    /**
     * Reverses the EPart link: it enters the snippet through an incoming EPart edge and takes that
     * edge's out vertex, which is the owning file; only VFile records are kept and the first is
     * returned.
     */
    public Optional<FileVertex> findBySnippet(String idSnippet) {
        String projection = TraverseType.concat(
                Stream.of(TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX),
                BOMClassDefinition.E.EPart.name());
        return listVertex(
                        FileVertex::new,
                                queryBuilder.selectFrom(traverse(projection, idSnippet)),
                                BOMClassDefinition.V.VFile.name())
                .stream()
                .findFirst();
    }

    public List<FileVertex> findBySha256(String sha256) {
        // Looks the hash up in the IFileSha256 index and builds each result through the class
        // definition's factory; the result is a list, so an empty list means no match.
        return listByIndex(definition::newInstance, BOMClassDefinition.I.IFileSha256.name(), sha256);
    }

    /**
     * Builds a traversal from the BOM over ECategory edges and hands that traversal string, not an
     * id, to countFiles as its start, so files of all the BOM's components are counted in one
     * query.
     */
    public Long countByBom(String bomId) {
        return query(
                session -> {
                    String traverseComponent = traverse(
                            TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.ECategory.name()),
                            bomId,
                            2);
                    return countFiles(traverseComponent, session);
                });
    }

    public Long countByComponent(String componentId) {
        return query(session -> countFiles(componentId, session));
    }

    /**
     * Each FileVertex gets its licenses from its own vertex's outgoing ELicense edges as the
     * stream passes through peek, so licenses are set only on elements the caller actually
     * consumes; a null underlying vertex yields an empty license list.
     */
    private Stream<FileVertex> queryWithLicense(ODatabaseSession session, String traverse) {
        return session
                .query(queryBuilder.selectFrom(traverse).toString())
                .vertexStream()
                .map(OVertexDocument.class::cast)
                .filter(v -> BOMClassDefinition.V.VFile.name().equals(v.getClassName()))
                .map(FileVertex::new)
                .peek(
                        fileVertex ->
                                fileVertex.setLicenses(
                                        Optional.of(fileVertex)
                                                .map(Vertex::getVertex)
                                                .map(v -> v.getEdges(ODirection.OUT, BOMClassDefinition.E.ELicense.name()))
                                                .map(Iterable::spliterator)
                                                .map(sp -> StreamSupport.stream(sp, false))
                                                .orElseGet(Stream::empty)
                                                .map(OEdge::getTo)
                                                .map(OVertexDocument.class::cast)
                                                .map(LicenseVertex::new)
                                                .collect(Collectors.toList())));
    }

    /**
     * The first argument is used as a traversal start, so it may be a record id or a nested
     * traversal string as countByBom passes. Only VFile records are counted, so a component
     * containing three files gives 3.
     */
    private Long countFiles(final String componentId, final ODatabaseSession session) {
        final String traverseFile = traverse(
                TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EContains.name()),
                componentId,
                2);
        final String query = queryBuilder
                .select(DSL.count().as("count"))
                .from(traverseFile)
                .where(MetaFields.clazz.eq(BOMClassDefinition.V.VFile.name()))
                .toString();

        // If no result row carries a count property the method returns -1 rather than 0, so
        // callers can tell a missing result from an empty component.
        return session.query(query)
                .stream()
                .filter(r -> r.hasProperty("count"))
                .map(r -> r.getProperty("count"))
                .map(Long.class::cast)
                .findFirst()
                .orElse(-1L);
    }
}
