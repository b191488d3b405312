/*
 * Graph data access for BOM vertices in OrientDB, using GraphDao's link, query and listVertex
 * helpers with SQL built by jOOQ. Writes link a BOM to components, its root folder, its license
 * policy and KPIs through typed edges. Reads find BOMs by id, component, file or snippet by
 * traversing edges. Full reads go through listFull, which wraps each VBom vertex as a
 * CatalogBomVertex or a FullBomVertex carrying its version edge, project, product and license
 * policy.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CatalogBomVertex;
import com.brinorix.sca.scar.server.bom.domain.CategoryInfo;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.FullBomVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.kpi.structure.KPIClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.ODirection;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.impl.DSL;
import org.slf4j.Logger;

public class BomDao extends GraphDao<BomVertex> {

	private static final Logger LOGGER = SCALoggerFactory.getLogger( BomDao.class );

	public BomDao(ODatabasePool oDatabasePool) {
		super( oDatabasePool, BOMClassDefinition.V.VBom );
	}

	public void addComponent(final BomVertex bom, final ComponentVertex component, final String categoryName) {
		// Passes a null session to the four-argument overload.
		addComponent( bom, component, categoryName, null );
	}

	/**
	 * Checks bom, component and category name before linking. The category name is stored in the
	 * ECategory edge's ref property, which findCategoryInfo later groups on.
	 */
	public void addComponent(final BomVertex bom, final ComponentVertex component, final String categoryName,
							 final ODatabaseSession session) {
		link( Guards.notNull( bom, Suppliers.illegalArgument( "Bom is mandatory" ) ),
				Guards.notNull( component, Suppliers.illegalArgument( "Component is mandatory" ) ),
				BOMClassDefinition.E.ECategory,
				e -> e.setProperty( "ref",
						Guards.notBlank( categoryName, Suppliers.illegalArgument( "Category name is mandatory" ) ) ),
				session );
	}

	public void addRoot(final BomVertex bom, final FolderVertex rootFolder) {
		link( bom, rootFolder, BOMClassDefinition.E.ERoot );
	}

	public void addPolicy(final BomVertex bom, final LicensePolicyVertex policy) {
		link( bom, policy, BOMClassDefinition.E.EPolicy );
	}

	/**
	 * Counts the ECategory edges reached from the BOM, grouped by ref, giving one CategoryInfo per
	 * category with its component count. For example, three edges with ref A and one with ref B
	 * yield (A, 3) and (B, 1).
	 */
	public List<CategoryInfo> findCategoryInfo(final String bomId) {
		final String countComponents = "components";
		final Field<String> ref = DSL.field( "ref", String.class );
		final Query query = queryBuilder.select(
				ref,
				DSL.count( ref ).as( countComponents ) )
		                                .from( traverseOutEdge( Guards.notBlank( bomId ) ) )
		                                .where( MetaFields.clazz.eq( BOMClassDefinition.E.ECategory.name() ) )
		                                .groupBy( ref );

		return query( session -> session.query( query.toString() )
				.stream()
				.map( oResult -> new CategoryInfo( oResult.getProperty( "ref" ), oResult.getProperty( countComponents ) ) )
				.collect( Collectors.toList() ) );
	}

	/**
	 * Traverses outward from the BOM and returns the first VFolder the traversal yields; the
	 * result is empty when none is reached.
	 */
	public Optional<FolderVertex> findRootNode(final String bomId, final ODatabaseSession session) {
		return this.listVertex(
				session,
				FolderVertex::new,
				queryBuilder.selectFrom( traverseOut( bomId ) )
				            .where( MetaFields.clazz.eq( BOMClassDefinition.V.VFolder.name() ) ),
				BOMClassDefinition.V.VFolder.name() )
		           .stream()
		           .findFirst();
	}

	public Optional<FolderVertex> findRootNode(final String bomId) {
		return findRootNode( bomId, null );
	}

	@Override
	public Optional<BomVertex> findById(String id) {
		// The projections follow EVersion and EPolicy links, the same edges listFull reads
		// afterwards. The traversal is capped at depth 2, and the first VBom that listFull keeps
		// is returned.
		final Collection<String> projections = Stream.of(
				TraverseType.concat( Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX ),
						BOMClassDefinition.E.EVersion.name() ),
				TraverseType.concat( Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX, TraverseType.IN ),
						BOMClassDefinition.E.EVersion.name() ),
				TraverseType.concat( Stream.of( TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_VERTEX ),
						BOMClassDefinition.E.EPolicy.name() )
		                                             )
		                                             .collect( Collectors.toList() );
		final Query traverseQuery = queryBuilder.selectFrom( traverse( projections, id, 2 ) );
		return listFull( traverseQuery ).stream().findFirst();
	}

	@Override
	public List<BomVertex> findAll() {
		// The start set follows EVersion links, the where clause drops the EVersion records
		// themselves, and listFull keeps only VBom vertices.
		final String bomsWithVersion = traverse( TraverseType.IN_VERTEX.value(), BOMClassDefinition.E.EVersion.name() );
		final Collection<String> projections = Stream.of(
				TraverseType.concat( Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX ),
						BOMClassDefinition.E.EVersion.name() ),
				TraverseType.concat( Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX, TraverseType.IN ),
						BOMClassDefinition.E.EVersion.name() ),
				TraverseType.concat( Stream.of( TraverseType.OUT_DEFINED_EDGE, TraverseType.IN_VERTEX ),
						BOMClassDefinition.E.EPolicy.name() )
		                                             )
		                                             .collect( Collectors.toList() );
		final Query traverseQuery = queryBuilder.selectFrom( traverse( projections, bomsWithVersion, 2 ) )
		                                        .where( MetaFields.clazz.ne( BOMClassDefinition.E.EVersion.name() ) );
		return listFull( traverseQuery );
	}

	/**
	 * Selects available, non-catalog BOMs ordered descending by the given field and capped at
	 * limit; for example, CREATED with limit 5 returns the five highest created values.
	 */
	public List<BomVertex> findByDateLimit(Field<Long> field, int limit) {
		final Query query = queryBuilder
				.selectFrom( definition.name() )
				.where( BomDao.Fields.CATALOG.notEqual( true ) )
				.and( BomDao.Fields.AVAILABLE.isTrue() )
				.orderBy( field.desc() )
				.limit( limit );
		return listFull( query );
	}

	/**
	 * Uses the same start set as findAll. The value is read from the count(*) result property and
	 * is empty only when the query returns no row.
	 */
	public Optional<Long> countAll() {
		final Query traverseQuery = queryBuilder.selectCount()
		                                        .from( traverse( TraverseType.IN_VERTEX.value(),
				                                        BOMClassDefinition.E.EVersion.name() ) )
		                                        .where( MetaFields.clazz.ne( BOMClassDefinition.E.EVersion.name() ) );
		return query( session -> session.query( traverseQuery.toString() )
				.stream()
				.map( o -> o.<Long> getProperty( "count(*)" ) )
				.findFirst() );
	}

	/**
	 * Walks back from the component across its incoming ECategory edge to the source vertex, which
	 * reverses addComponent; only VBom results are kept.
	 */
	public Optional<BomVertex> findByComponent(String idComponent) {
		final String projection = TraverseType.concat(
				Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX ),
				BOMClassDefinition.E.ECategory.name() );
		return this.listVertex( BomVertex::new,
				queryBuilder.selectFrom( traverse( projection, idComponent ) ),
				BOMClassDefinition.V.VBom.name() )
		           .stream()
		           .findFirst();
	}

	public Optional<BomVertex> findByFile(String fileId) {
		// Two hops back: from the file over EContains to the vertex containing it, then over
		// ECategory to the BOM.
		final String projection = TraverseType.concat(
				Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX, TraverseType.IN_DEFINED_EDGE,
						TraverseType.OUT_VERTEX ),
				BOMClassDefinition.E.EContains.name(),
				BOMClassDefinition.E.ECategory.name() );
		return this.listVertex( BomVertex::new,
				queryBuilder.selectFrom( traverse( projection, fileId ) ),
				BOMClassDefinition.V.VBom.name() )
		           .stream()
		           .findFirst();
	}

	public Optional<BomVertex> findBySnippet(String snippetId) {
		// Same two-hop walk as findByFile, but the first hop crosses EDeclaredBy instead of
		// EContains.
		final String projection = TraverseType.concat(
				Stream.of( TraverseType.IN_DEFINED_EDGE, TraverseType.OUT_VERTEX, TraverseType.IN_DEFINED_EDGE,
						TraverseType.OUT_VERTEX ),
				BOMClassDefinition.E.EDeclaredBy.name(),
				BOMClassDefinition.E.ECategory.name() );
		return this.listVertex( BomVertex::new,
				queryBuilder.selectFrom( traverse( projection, snippetId ) ),
				BOMClassDefinition.V.VBom.name() )
		           .stream()
		           .findFirst();
	}

	/**
	 * Non-catalog BOMs with no incoming EVersion edge, which listFull would drop with a warning.
	 */
	public List<BomVertex> findOrphanedBoms() {
		return this.listVertex( BomVertex::new,
				queryBuilder.selectFrom( definition.name() )
				            .where( String.format( "in(%s).size()=0", BOMClassDefinition.E.EVersion.name() ) )
				            .and( BomDao.Fields.CATALOG.notEqual( true ) ),
				BOMClassDefinition.V.VBom.name() );
	}

	/**
	 * Links through the caller's session, so the edge is written in that session rather than one
	 * chosen by link.
	 */
	public void addKPI(final BomVertex bomVertex, final KPIVertex saved, final ODatabaseSession session) {
		link( bomVertex, saved, KPIClassDefinition.E.EKPI, session );
	}

	/**
	 * jOOQ field references to BOM vertex properties, used in where and orderBy clauses.
	 */
	public static final class Fields {

		public static final Field<Boolean> AVAILABLE = DSL.field( "available", Boolean.class );
		public static final Field<Long> CREATED = DSL.field( "created", Long.class );
		public static final Field<Long> UPDATED = DSL.field( "updated", Long.class );
		public static final Field<String> SCAN = DSL.field( "scan", String.class );
		public static final Field<Boolean> CATALOG = DSL.field( "catalog", Boolean.class );

	}

	/**
	 * Runs the query, keeps only VBom vertices and enriches each one. Catalog BOMs need only the
	 * license policy, while others also need a version edge, its project and the project's
	 * product. An IllegalStateException from those three lookups is logged and that BOM is
	 * skipped, but licensePolicy runs outside the try, so its failure ends the whole call.
	 */
	private List<BomVertex> listFull(Query traverseQuery) {
		return query( session -> session.query( traverseQuery.toString() ).vertexStream()
		                                .map( OVertexDocument.class::cast )
		                                .filter(
				                                ovd -> BOMClassDefinition.V.VBom.name()
				                                                                .equals( ovd.getClassName() ) )
		                                .map( BomVertex::new )
		                                .map( bomVertex -> {
			                                // Resolved before the catalog check because both
			                                // result types carry the policy.
			                                final LicensePolicyVertex licensePolicy = licensePolicy( bomVertex );
			                                if( bomVertex.isCatalog() ) {
				                                return new CatalogBomVertex( bomVertex, licensePolicy );
			                                }
			                                try {
				                                final OEdge version = version( bomVertex );
				                                final ProjectVertex project = project( version );
				                                final ProductVertex product = product( project );
				                                return new FullBomVertex( bomVertex, product, project, version,
						                                licensePolicy );
			                                } catch( IllegalStateException ex ) {
				                                LOGGER.warn( "SBOM '{}' doesn't have a Version link! Skipping...",
						                                bomVertex.getId() );
			                                }
			                                // Null marks a skipped BOM and is removed by the next
			                                // filter.
			                                return null;
		                                } )
		                                .filter( Objects::nonNull )
		                                .collect( Collectors.toList() ) );
	}

	/**
	 * Takes the first incoming EVersion edge; with several edges, the one returned depends on the
	 * iteration order.
	 */
	private static OEdge version(final BomVertex bomVertex) {
		return Optional.of( bomVertex ).map( BomVertex::getVertex )
		               .map( v -> v.getEdges( ODirection.IN, BOMClassDefinition.E.EVersion.name() ) )
		               .map( Iterable::iterator )
		               .filter( Iterator::hasNext )
		               .map( Iterator::next )
		               .orElseThrow( Suppliers.illegalState( "BOM without a Version link" ) );
	}

	/**
	 * The project is the source vertex of the version edge, and a null edge or source throws
	 * IllegalStateException.
	 */
	private static ProjectVertex project(final OEdge version) {
		return Optional.ofNullable( version )
		               .map( OEdge::getFrom )
		               .map( OVertexDocument.class::cast )
		               .map( ProjectVertex::new )
		               .orElseThrow( Suppliers.illegalState( "BOM without a linked Project" ) );
	}

	/**
	 * The product is the source of the first incoming ELink edge on the project vertex.
	 */
	private static ProductVertex product(ProjectVertex project) {
		return Optional.of( project ).map( ProjectVertex::getVertex )
		               .map( v -> v.getEdges( ODirection.IN, BOMClassDefinition.E.ELink.name() ) )
		               .map( Iterable::iterator )
		               .filter( Iterator::hasNext )
		               .map( Iterator::next )
		               .map( OEdge::getFrom )
		               .map( OVertexDocument.class::cast )
		               .map( ProductVertex::new )
		               .orElseThrow( Suppliers.illegalState( "bom need product" ) );
	}

	/**
	 * The policy is the target of the first outgoing EPolicy edge on the BOM vertex.
	 */
	private static LicensePolicyVertex licensePolicy(BomVertex bomVertex) {

		return Optional.of( bomVertex ).map( BomVertex::getVertex )
		               .map( v -> v.getEdges( ODirection.OUT, BOMClassDefinition.E.EPolicy.name() ) )
		               .map( Iterable::iterator )
		               .filter( Iterator::hasNext )
		               .map( Iterator::next )
		               .map( OEdge::getTo )
		               .map( OVertexDocument.class::cast )
		               .map( LicensePolicyVertex::new )
		               .orElseThrow( Suppliers.illegalState( "bom need license policy version" ) );
	}
}
