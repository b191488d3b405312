/*
 * Maps BOM domain objects to views. Categories become CategoryView entries with base64url-encoded
 * ids, and BOM vertices become BomView in one of three shapes chosen by runtime type.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CatalogBomVertex;
import com.brinorix.sca.scar.server.bom.domain.CategoryInfo;
import com.brinorix.sca.scar.server.bom.domain.FullBomVertex;
import com.brinorix.sca.scar.server.bom.handler.DisplayNameResolver;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.CategoryView;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.VertexUtils;

import java.util.Optional;

public final class Boms {

	/**
	 * The reference is both the raw id and, base64url-encoded, the URL id. The display name comes
	 * from the resolver, and the counter holds only the component count.
	 */
	public static CategoryView from(DisplayNameResolver displayNameResolver, CategoryInfo categoryInfo, final String bomId) {
		return new CategoryView(categoryInfo.getReference(),
			Normalizes.encodeBase64URL(categoryInfo.getReference()),
			displayNameResolver.byCategoryReference(categoryInfo.getReference()),
			bomId,
			CounterView
				.builder()
				.components(categoryInfo.getComponents())
				.build());
	}

	/**
	 * For built-in categories, the enum constant name serves as reference and encoded id, getName
	 * gives the label, and no counter is attached.
	 */
	public static CategoryView from(DefaultCategory category, final String bomId) {
		return new CategoryView(category.name(),
			Normalizes.encodeBase64URL(category.name()),
			category.getName(),
			bomId);
	}

	/**
	 * A FullBomVertex, or any subclass of it, gets the full view. Otherwise a CatalogBomVertex
	 * gets the catalog view, and any other vertex gets the light view.
	 */
	public static BomView from(final BomVertex vertex) {
		return Optional.ofNullable(vertex)
			       .filter(v -> FullBomVertex.class.isAssignableFrom(v.getClass()))
			       .map(FullBomVertex.class::cast)
			       .map(Boms::makeFullBom)
			       .orElseGet(() -> vertex instanceof CatalogBomVertex ?
				                        makeCatalog((CatalogBomVertex) vertex) :
				                        makeLightBom(vertex));
	}

	/**
	 * The light view holds only the id, the encoded id and the creation time in epoch
	 * milliseconds.
	 */
	private static BomView makeLightBom(final BomVertex vertex) {
		return new BomView(vertex.getId(),
			VertexUtils.encodeId(vertex),
			vertex.getCreated().toEpochMilli());
	}

	private static BomView makeFullBom(final FullBomVertex bv) {
		return new BomView(bv.getId(),
			VertexUtils.encodeId(bv),
			bv.getCreated().toEpochMilli(),
			bv.getUpdated().toEpochMilli(),
			bv.getReviewStep(),
			Products.from(bv.getProduct()),
			Products.from(VertexUtils.encodeId(bv.getProduct()), bv.getProject()),
			VersionTransformers.from(bv.getVersion()),
			Products.from(bv.getLicensePolicy())
		);
	}

	/**
	 * A catalog has no review step, product, project or version, so those positions are null. It
	 * keeps the updated time and the license policy.
	 */
	private static BomView makeCatalog(final CatalogBomVertex vertex) {
		return new BomView(vertex.getId(),
			VertexUtils.encodeId(vertex),
			vertex.getCreated().toEpochMilli(),
			vertex.getUpdated().toEpochMilli(),
			null,
			null,
			null,
			null,
			Products.from(vertex.getLicensePolicy())
		);
	}

	private Boms() {
		throw new AssertionError();
	}

}
