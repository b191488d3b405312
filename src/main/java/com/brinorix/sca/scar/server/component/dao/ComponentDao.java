/*
 * Reads and changes component vertices in an OrientDB graph through the inherited GraphDao
 * helpers, bound to the VComponent class. The write methods add or remove one typed edge between a
 * component and a license, vulnerability, file or snippet vertex. The read methods build traversal
 * strings with concat and traverse, wrap them in jOOQ selects, render them to text and run them in
 * a session. Several reads gather a component with its license and vulnerability vertices into a
 * BomComponentVertex. Many public methods have a shorter overload that passes null for the session
 * or the optional settings to a longer one.
 */
package com.brinorix.sca.scar.server.component.dao;

import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.core.dao.FindConfiguration;
import com.brinorix.sca.scar.server.core.dao.PaginationConfiguration;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.java.Functions;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.SelectWhereStep;
import org.jooq.SortOrder;
import org.jooq.impl.DSL;

import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.ECategory;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EContains;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EDeclaredBy;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.ELicense;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EVulnerability;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VBom;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VComponent;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VFile;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VLicense;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VSnippet;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VVulnerability;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.IN_DEFINED_EDGE;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.IN_DEFINED_VERTEX;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.IN_VERTEX;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.OUT_DEFINED;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.OUT_DEFINED_EDGE;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.OUT_VERTEX;
import static com.brinorix.sca.scar.server.orientdb.dao.GraphDao.TraverseType.concat;
import static com.brinorix.sca.scar.server.util.Guards.notBlank;
import static java.util.Objects.nonNull;
import static java.util.stream.Stream.of;
import static org.jooq.impl.DSL.field;

public class ComponentDao extends GraphDao<ComponentVertex> {

    /**
     * Binds the inherited DAO operations to the VComponent vertex class.
     */
    public ComponentDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, VComponent);
    }

    public void addLicense(ComponentVertex component, LicenseVertex license) {
        // A null session is passed on, so session handling is left to the inherited link helper.
        addLicense(component, license, null);
    }

    public void addLicense(ComponentVertex component, LicenseVertex license, ODatabaseSession session) {
        // Licenses hang off the component through an ELicense edge, which the LV queries below
        // follow outward.
        link(component, license, ELicense, session);
    }

    public void addVulnerability(ComponentVertex component, VulnerabilityVertex vulnerability) {
        addVulnerability(component, vulnerability, null);
    }

    public void addVulnerability(ComponentVertex component, VulnerabilityVertex vulnerability, ODatabaseSession session) {
        // Vulnerabilities use an EVulnerability edge, which the LV traversals follow next to
        // ELicense.
        link(component, vulnerability, EVulnerability, session);
    }

    public void addFile(ComponentVertex component, FileVertex file) {
        addFile(component, file, null);
    }

    public void addFile(ComponentVertex component, FileVertex file, ODatabaseSession session) {
        // EContains is the edge that findByFile and findByFileWithLV walk backwards from a file to
        // its owning component.
        link(component, file, EContains, session);
    }

    public void removeFile(ComponentVertex component, FileVertex file, ODatabaseSession session) {
        // Removes only the EContains edge; the file vertex itself is not deleted here, unlike
        // deleteFiles.
        unlink(component, file, EContains, session);
    }

    public void addSnippet(ComponentVertex component, SnippetVertex snippet) {
        addSnippet(component, snippet, null);
    }

    public void addSnippet(ComponentVertex component, SnippetVertex snippet, ODatabaseSession session) {
        // EDeclaredBy is the edge that findBySnippet follows inward from a snippet.
        link(component, snippet, EDeclaredBy, session);
    }

    public void removeSnippet(ComponentVertex component, SnippetVertex snippet, ODatabaseSession session) {
        unlink(component, snippet, EDeclaredBy, session);
    }

    public Optional<BomComponentVertex> findByIdWithLV(String id) {
        return findByIdWithLV(id, null);
    }

    public Optional<BomComponentVertex> findByIdWithLV(String id, ODatabaseSession existingSession) {
        // Two projections start at the component, leave it by an ELicense or EVulnerability edge
        // and land on the target vertex, so the traversal yields the component plus its licenses
        // and vulnerabilities.
        List<String> projections = Stream.of(
                concat(of(OUT_DEFINED_EDGE, IN_DEFINED_VERTEX), ELicense.name(), VLicense.name()),
                concat(of(OUT_DEFINED_EDGE, IN_DEFINED_VERTEX), EVulnerability.name(), VVulnerability.name()))
                .collect(Collectors.toList());
        return queryComponentWithLicensesAndVulnerabilities(projections, id, existingSession);
    }

    public Optional<ComponentVertex> findByFile(String idFile) {
        // Starts at the file, goes back along its incoming EContains edge and lands on the vertex
        // at the edge's out side, the owning component.
        String projection = concat(of(IN_DEFINED_EDGE, OUT_VERTEX), EContains.name());
        // Only vertices of class VComponent are kept, and if more than one component contains the
        // file the first one returned wins.
        return listVertex(ComponentVertex::new,
                queryBuilder.selectFrom(traverse(projection, idFile)),
                VComponent.name()).stream().findFirst();
    }

    public Optional<BomComponentVertex> findByFileWithLV(String idFile) {
        // The first projection reaches the component from the file; the other two extend the same
        // path one more hop to the component's licenses and vulnerabilities.
        Collection<String> projections = Stream.of(
                concat(of(IN_DEFINED_EDGE, OUT_VERTEX), EContains.name()),
                concat(of(IN_DEFINED_EDGE, OUT_VERTEX, OUT_DEFINED_EDGE, IN_DEFINED_VERTEX), EContains.name(), ELicense.name(), VLicense.name()),
                concat(of(IN_DEFINED_EDGE, OUT_VERTEX, OUT_DEFINED_EDGE, IN_DEFINED_VERTEX), EContains.name(), EVulnerability.name(), VVulnerability.name()))
                .collect(Collectors.toList());

        return queryComponentWithLicensesAndVulnerabilities(projections, idFile, null);
    }

    public Optional<ComponentVertex> findBySnippet(String idSnippet) {
        // Same inward walk as findByFile, but over the EDeclaredBy edge that links components to
        // snippets.
        String projection = concat(of(IN_DEFINED_EDGE, OUT_VERTEX), EDeclaredBy.name());
        return listVertex(ComponentVertex::new,
                queryBuilder.selectFrom(traverse(projection, idSnippet)),
                VComponent.name()).stream().findFirst();
    }

    public void deleteFromBom(String bomVertexId) {
        // Depth 100 bounds how far the ECategory traversal from the bom vertex may go.
        String queryComponents = traverse(OUT_DEFINED.value(ECategory.name()), bomVertexId, 100);
        Collection<String> projections = of( OUT_DEFINED.value(EContains.name()), OUT_DEFINED.value(EDeclaredBy.name()))
                .collect(Collectors.toList());
        // The category traversal is nested as the source of a second traversal over EContains and
        // EDeclaredBy, so components, their files and their snippets are all selected.
        Query query = queryBuilder.selectFrom(traverse(projections, queryComponents, 100))
                .where(MetaFields.clazz.ne(VBom.name()));
        // Everything the select returns is removed in one delete command; the result is closed
        // because nothing is read from it.
        execute(session -> session.command(deleteVertex(query)).close());
    }

    public Collection<BomComponentVertex> findBomComponents(String bomId) {
        return findBomComponents(bomId, null, null);
    }

    public Collection<BomComponentVertex> findBomComponents(String bomId, String categoryRef) {
        return findBomComponents(bomId, categoryRef, null);
    }

    public Collection<BomComponentVertex> findBomComponents(String bomId, String categoryRef, FindConfiguration findConfiguration) {
        // Path from the bom: out along ECategory edges to the VComponent vertices they point at.
        String componentProjection = concat(of(OUT_DEFINED_EDGE, IN_DEFINED_VERTEX), ECategory.name(), VComponent.name());
        SelectWhereStep<?> bomComponentByCategory = queryBuilder
                .selectFrom(traverse(componentProjection, notBlank(bomId), 5));
        // A blank categoryRef adds no filter; otherwise rows must have a category field equal to
        // it.
        Opt.ofBlankString(categoryRef).map(Fields.CATEGORY::eq).ifPresent(bomComponentByCategory::where);
        final Optional<FindConfiguration> fc = Optional.ofNullable(findConfiguration);
        // Sorting is applied only when a FindConfiguration with a non-empty sort list is given,
        // and one ascend flag sets the direction for every listed field.
        fc.map(FindConfiguration::getSort)
                .filter(sc -> nonNull(sc.getSort()) && !sc.getSort().isEmpty())
                .map(sc -> sc.getSort().stream()
                        .map(s -> field(DSL.name(s)).sort(sc.isAscend() ? SortOrder.ASC : SortOrder.DESC))
                        .collect(Collectors.toList()))
                .ifPresent(bomComponentByCategory::orderBy);

        // Pagination is applied only when the limit is above zero; with limit 20 and startAt 40
        // the rendered select gets a limit of 20 followed by " SKIP 40". Otherwise the unpaginated
        // select text is used as is.
        final String finalBomComponentByCategory = fc
                .map(FindConfiguration::getPagination)
                .filter(p -> p.getLimit() > 0)
                .map(paginate(bomComponentByCategory))
                .orElse(bomComponentByCategory.toString());
        // The page of components is wrapped in parentheses as a subquery, then traversed out along
        // ELicense and EVulnerability edges, so pagination counts components rather than their
        // related rows.
        String addedRelatedLink = traverse(of(
                OUT_DEFINED_EDGE.value(ELicense.name()),
                OUT_DEFINED_EDGE.value(EVulnerability.name())
        ).collect(Collectors.toList()), "(".concat(finalBomComponentByCategory).concat(")"), 5);
        // A last traversal to each edge's in vertex adds the license and vulnerability vertices,
        // so the result stream holds components, edges and targets mixed together.
        String addedRelated = traverse(IN_VERTEX.value(), addedRelatedLink, 5);

        return query(session -> {

            // Vertices and edges can arrive in any order, so they are buffered in these maps by
            // record id and joined only after the whole result has been read.
            List<ComponentVertex> components = new ArrayList<>();
            Map<ORID, LicenseVertex> idLicense = new HashMap<>();
            Map<ORID, VulnerabilityVertex> idVulnerability = new HashMap<>();
            Map<ORID, List<ORID>> componentIdLicenseIds = new HashMap<>();
            Map<ORID, List<ORID>> componentIdVulnerabilityIds = new HashMap<>();

            session.query(queryBuilder.selectFrom(addedRelated).toString())
                    .forEachRemaining(oResult -> {
                        // Rows that are not vertices are taken as edges and used only to record
                        // which component points at which license or vulnerability.
                        if (oResult.isVertex()) {
                            Optional<OVertexDocument> vertexDocument = oResult.getVertex().map(OVertexDocument.class::cast);
                            // The document's class name picks the V constant, which builds the
                            // matching typed vertex; a vertex row with no document throws
                            // IllegalStateException.
                            Vertex<?> vertex = vertexDocument
                                    .map(ODocument::getClassName)
                                    .map(Functions.forwardThrowable(V::valueOf))
                                    .map(v -> v.newInstance(vertexDocument.get()))
                                    .map(Vertex.class::cast)
                                    .orElseThrow(IllegalStateException::new);
                            // Vertex classes other than these three fall through the switch and
                            // are dropped.
                            switch ((V) vertex.definition()) {
                                case VLicense:
                                    idLicense.put(vertex.getORID(), (LicenseVertex) vertex);
                                    break;
                                case VVulnerability:
                                    idVulnerability.put(vertex.getORID(), (VulnerabilityVertex) vertex);
                                    break;
                                case VComponent:
                                    components.add((ComponentVertex) vertex);
                                    break;
                            }
                        } else {
                            oResult.getEdge().ifPresent(edge -> {
                                // The edge's from side is the component, so the key matches the
                                // component's ORID used in the join below.
                                ORID componentId = edge.getFrom().getIdentity();
                                if (checkEdgeType(edge, ELicense)) {
                                    // Fetches the list or starts a new one; putting it back is
                                    // needed only for a new list but is harmless for an existing
                                    // one.
                                    List<ORID> licenses = Optional.ofNullable(componentIdLicenseIds.get(componentId))
                                            .orElseGet(ArrayList::new);
                                    licenses.add(edge.getTo().getIdentity());
                                    componentIdLicenseIds.put(componentId, licenses);
                                }
                                if (checkEdgeType(edge, EVulnerability)) {
                                    List<ORID> vulnerabilities = Optional.ofNullable(componentIdVulnerabilityIds.get(componentId))
                                            .orElseGet(ArrayList::new);
                                    vulnerabilities.add(edge.getTo().getIdentity());
                                    componentIdVulnerabilityIds.put(componentId, vulnerabilities);
                                }
                            });
                        }
                    });

            // Each component gets the vertices its edges named, in edge order; ids whose vertex
            // never arrived are dropped, and a component with no edges gets empty lists.
            return components.stream()
                    .map(componentVertex -> new BomComponentVertex(componentVertex,
                            Optional.ofNullable(componentIdLicenseIds.get(componentVertex.getORID()))
                                    .map(l -> l.stream().map(idLicense::get).map(Optional::ofNullable)
                                            .filter(Optional::isPresent).map(Optional::get)
                                            .collect(Collectors.toList()))
                                    .orElseGet(ArrayList::new),
                            Optional.ofNullable(componentIdVulnerabilityIds.get(componentVertex.getORID()))
                                    .map(l -> l.stream().map(idVulnerability::get).map(Optional::ofNullable)
                                            .filter(Optional::isPresent).map(Optional::get)
                                            .collect(Collectors.toList()))
                                    .orElseGet(ArrayList::new)
                    ))
                    .collect(Collectors.toList());
        });
    }

    public void updateCategoryLink(ComponentVertex component, String categoryReference, ODatabaseSession existingSession) {
        execute(session -> {
            // Walks into the component along its incoming ECategory edge, so the edge owned by the
            // category side is found.
            String traverse = traverse(IN_DEFINED_EDGE.value(ECategory.name()), component.getId());
            // The traversal can return other records, so only edges whose schema class is
            // ECategory are kept.
            List<OEdge> all = session.query(queryBuilder.selectFrom(traverse).toString()).edgeStream()
                    .filter(oEdge -> oEdge.getSchemaType().map(OClass::getName).filter(ECategory.name()::equals).isPresent())
                    .collect(Collectors.toList());
            // Exactly one category edge is required; zero or several abort with
            // IllegalStateException before anything is written.
            if (all.size() != 1) throw new IllegalStateException();
            OEdge category = all.get(0);
            // The category reference lives as a "ref" property on the edge, not on the component
            // vertex.
            category.setProperty("ref", categoryReference);
            session.save(category);
        }, existingSession);
    }

    public List<ComponentVertex> findByLink(String fromId, V fromType, E typeLink) {
        return findByLink(fromId, fromType, typeLink, null);
    }

    public List<ComponentVertex> findByLink(String fromId, V fromType, E typeLink, ODatabaseSession existingSession) {
        // Inward walk from fromId over the given edge type to the vertex on the edge's out side.
        String projection = concat(of(IN_DEFINED_EDGE, OUT_VERTEX), typeLink.name());
        // The traversal can return the start vertex itself, so results whose id equals fromId are
        // removed.
        return listVertex(existingSession, ComponentVertex::new, queryBuilder.selectFrom(traverse(projection, fromId)), fromType.name()).stream()
                .filter(c -> !c.getId().equals(fromId)).collect(Collectors.toList());
    }

    public Long countByBom(String bomId) {
        return query(session -> {
            String traverseComponent = traverse(OUT_DEFINED.value(ECategory.name()), bomId);
            // Counts only rows of class VComponent among those reached from the bom over ECategory
            // edges.
            String query = queryBuilder.select(DSL.count().as("count"))
                    .from(traverseComponent)
                    .where(MetaFields.clazz.eq(VComponent.name()))
                    .toString();
            // Returns -1 when no row carries a "count" property, which callers can tell apart from
            // a real count of zero.
            return session.query(query).stream().filter(r -> r.hasProperty("count"))
                    .map(r -> r.getProperty("count")).map(Long.class::cast).findFirst().orElse(-1L);
        });
    }

    public void deleteFiles(ComponentVertex componentVertex, ODatabaseSession existingSession) {
        // Follows EContains edges out of the component, and the class filter keeps the component
        // itself out of the delete.
        String traverseFiles = traverse(OUT_DEFINED.value(EContains.name()), componentVertex.getId());
        Query deleteSubQuery = queryBuilder.selectFrom(traverseFiles).where(MetaFields.clazz.eq(VFile.name()));
        execute(session -> session.command(deleteVertex(deleteSubQuery)).close(), existingSession);
    }

    public void deleteSnippets(ComponentVertex componentVertex, ODatabaseSession existingSession) {
        // Follows EDeclaredBy edges out of the component and deletes only vertices of class
        // VSnippet.
        String traverseFiles = traverse(OUT_DEFINED.value(EDeclaredBy.name()), componentVertex.getId());
        Query deleteSubQuery = queryBuilder.selectFrom(traverseFiles).where(MetaFields.clazz.eq(VSnippet.name()));
        execute(session -> session.command(deleteVertex(deleteSubQuery)).close(), existingSession);
    }

    public void getSnippetInfos(ComponentVertex componentVertex, ODatabaseSession existingSession) {
        String traverseFiles = traverse(OUT_DEFINED.value(EDeclaredBy.name()), componentVertex.getId());
        Query deleteSubQuery = queryBuilder.selectFrom(traverseFiles).where(MetaFields.clazz.eq(VSnippet.name()));
        execute(session -> session.command(deleteVertex(deleteSubQuery)).close(), existingSession);
    }

    private Function<PaginationConfiguration, String> paginate(SelectWhereStep<?> query) {
        // Renders the select with the limit applied, then appends OrientDB's SKIP clause as text
        // carrying startAt as the offset.
        return paginationConfiguration -> String.format("%s SKIP %d",
                query.limit(paginationConfiguration.getLimit()).toString(), paginationConfiguration.getStartAt());
    }

    private Optional<BomComponentVertex> queryComponentWithLicensesAndVulnerabilities(Collection<String> projections, String idFrom, ODatabaseSession existingSession) {
        return query(session -> {
            // The lambda cannot assign a local variable, so the component is held in an
            // AtomicReference; if the traversal yields several components, the last one wins.
            AtomicReference<ComponentVertex> component = new AtomicReference<>();
            List<LicenseVertex> licenses = new ArrayList<>();
            List<VulnerabilityVertex> vulnerabilities = new ArrayList<>();

            // Each vertex's class name is mapped through V to a typed vertex; other kinds of
            // vertex are ignored by the chain below.
            session.query(queryBuilder.selectFrom(traverse(projections, idFrom)).toString()).vertexStream()
                    .map(OVertexDocument.class::cast)
                    .map(v -> V.valueOf(v.getClassName()).newInstance(v))
                    .forEach(v -> {
                        if (v instanceof ComponentVertex) {
                            component.set((ComponentVertex) v);
                        } else if (v instanceof LicenseVertex) {
                            licenses.add((LicenseVertex) v);
                        } else if (v instanceof VulnerabilityVertex) {
                            vulnerabilities.add((VulnerabilityVertex) v);
                        }
                    });
            // Empty when no component vertex was reached; otherwise the licenses and
            // vulnerabilities found are attached, possibly as empty lists.
            return Optional.of(component).map(AtomicReference::get).map(cv -> new BomComponentVertex(cv, licenses, vulnerabilities));
        }, existingSession);
    }

    private static class Fields {
        /**
         * Used by findBomComponents to filter selected rows by the category column.
         */
        private static final Field<String> CATEGORY = field("category", String.class);
    }
}
