/*
 * Manages folder vertices of a BOM tree: linking child nodes, listing a folder's children with
 * licenses filled in on files, and deleting the folder tree under a BOM. findChildren runs one
 * traversal from the folder through its children to their licenses and passes each resulting
 * vertex to a visitor that collects folders and files in stream order. deleteFromBom deletes, in
 * one command, every non-BOM vertex reached from the BOM's ERoot edge and then down EChild edges.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.NodeVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.ODirection;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jooq.Query;

public class FolderDao extends GraphDao<FolderVertex> {

    public FolderDao(ODatabasePool pool) {
        super(pool, BOMClassDefinition.V.VFolder);
    }

    public void addChild(FolderVertex folder, NodeVertex node) {
        this.addChild(folder, node, null);
    }

    public void addChild(FolderVertex folder, NodeVertex node, ODatabaseSession session) {
        link(folder, node, BOMClassDefinition.E.EChild, session);
    }

    /**
     * The start folder is dropped by comparing its record identity string with id, so id must use
     * the same form as that identity. Folder, file and license vertices pass the class filter and
     * are all visited, but only folder and file visits add to the result list.
     */
    public Collection<NodeVertex> findChildren(String id) {
        String traverseChild = traverseOut(id);
        String licenseProjection = TraverseType.concat(Stream.of(TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_DEFINED_VERTEX),
                BOMClassDefinition.E.ELicense.name(),
                BOMClassDefinition.V.VLicense.name());
        String traverseLicense = traverse(licenseProjection, traverseChild, 2);

        return query(session -> {
            // A new visitor per query call keeps each call's node list separate.
            final AggregateVertexVisitor vertexVisitor = new AggregateVertexVisitor();
            session
                    .query(queryBuilder.selectFrom(traverseLicense).toString())
                    .vertexStream()
                    .filter(Predicates.negate(v -> v.getIdentity().toString().equals(id)))
                    .map(OVertexDocument.class::cast)
                    .filter(checkType(BOMClassDefinition.V.VFolder.name())
                            .or(checkType(BOMClassDefinition.V.VFile.name()))
                            .or(checkType(BOMClassDefinition.V.VLicense.name())))
                    .map(vertexDocument -> BOMClassDefinition.V.valueOf(vertexDocument.getClassName()).newInstance(vertexDocument))
                    .map(Vertex.class::cast)
                    .forEach(v -> v.accept(vertexVisitor));
            return vertexVisitor.getNodes();
        });
    }

    /**
     * Both traversals are capped at depth 100, so nodes nested more deeply than that under the
     * root folder are not deleted.
     */
    public void deleteFromBom(String bomVertexId) {
        String rootFolder = traverse(
                TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.ERoot.name()),
                bomVertexId,
                100);
        String children = traverse(
                TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EChild.name()),
                rootFolder,
                100);
        // Excluding VBom keeps the BOM vertex itself, which the traversal also reaches, from being
        // deleted along with its folders.
        Query query = queryBuilder.selectFrom(children).where(MetaFields.clazz.ne(BOMClassDefinition.V.VBom.name()));
        // The command's result set is closed right after execution.
        execute(session -> session.command(deleteVertex(query)).close());
    }

    /**
     * Collects visited folders and files into one list; it keeps state, so each instance serves a
     * single query.
     */
    private static class AggregateVertexVisitor extends SCArVertexVisitor.DefaultSCArVertexVisitor {
        private final List<NodeVertex> nodes = new ArrayList<>();

        @Override
        public void visit(FolderVertex folderVertex) {
            Optional.ofNullable(folderVertex)
                    .ifPresent(nodes::add);
        }

        @Override
        public void visit(FileVertex fileVertex) {
            // Licenses come from the file's own outgoing ELicense vertices, not from license
            // records the traversal produced, so each file gets exactly the licenses linked to it.
            Optional.ofNullable(fileVertex)
                    .map(Functions.peek(file -> file.setLicenses(getLicenses(file))))
                    .ifPresent(nodes::add);
        }

        private List<LicenseVertex> getLicenses(@NotNull FileVertex file) {
            return StreamSupport.stream(file.getVertex().getVertices(ODirection.OUT, BOMClassDefinition.E.ELicense.name()).spliterator(), false)
                    .map(OVertexDocument.class::cast)
                    .map(BOMClassDefinition.V.VLicense::newInstance)
                    .map(LicenseVertex.class::cast)
                    .collect(Collectors.toList());
        }

        /**
         * Returns the internal list itself, so changes by the caller affect the visitor's list.
         */
        public List<NodeVertex> getNodes() {
            return nodes;
        }
    }
}
