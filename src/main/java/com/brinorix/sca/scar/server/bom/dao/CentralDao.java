/*
 * Reads and updates the single central vertex of the graph and the catalog BOM and default license
 * policy reached from it through outgoing edges. Each public getter first resolves the central
 * vertex, then follows one named outgoing edge from its id, keeps the first vertex of the expected
 * class and throws IllegalStateException when none is found. setCatalog refuses to link a second
 * catalog, while setDefaultPolicy removes an existing default policy edge before linking the new
 * one.
 */
package com.brinorix.sca.scar.server.bom.dao;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CatalogBomVertex;
import com.brinorix.sca.scar.server.bom.domain.CentralVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabasePool;

import java.util.Optional;

public class CentralDao extends GraphDao<CentralVertex> {
    public CentralDao(ODatabasePool databasePool) {
        super(databasePool, BOMClassDefinition.V.VCentral);
    }

    /**
     * Resolves the catalog first, which throws if the central vertex or catalog is missing, then
     * follows the catalog's outgoing EPolicy edge and keeps only VLicensePolicy records; a catalog
     * with no linked policy ends in an IllegalStateException with no message.
     */
    public BomVertex getCatalogWithPolicy() {
        BomVertex vBom = getCatalog();
        String traverseCatalogPolicy = traverse(
                TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EPolicy.name()),
                vBom.getId());
        LicensePolicyVertex vLicensePolicy =
                listVertex(
                        LicensePolicyVertex::new,
                                queryBuilder.selectFrom(traverseCatalogPolicy).where(MetaFields.clazz.eq(BOMClassDefinition.V.VLicensePolicy.name())),
                                BOMClassDefinition.V.VLicensePolicy.name())
                        .stream()
                        .findFirst()
                        .orElseThrow(IllegalStateException::new);
        return new CatalogBomVertex(vBom, vLicensePolicy);
    }

    public BomVertex getCatalog() {
        return searchCatalog(getCentral().getId()).orElseThrow(Suppliers.illegalState("Catalog is not defined"));
    }

    public void setCatalog(BomVertex element) {
        CentralVertex central = getCentral();
        // The check throws as soon as any ECatalog target exists, so link runs only when the
        // central vertex has no catalog yet and this method never adds a second one.
        searchCatalog(central.getId())
                .ifPresent(
                        s -> {
                            throw new IllegalStateException("Catalog is already defined");
                        });

        link(central, element, BOMClassDefinition.E.ECatalog);
    }

    /**
     * Traverses the central vertex's outgoing ECatalog edges and keeps only VBom-class records, so
     * the central vertex itself and any other class are dropped; with several catalogs linked, the
     * first one returned is used.
     */
    private Optional<BomVertex> searchCatalog(String centralId) {
        String traverseCatalog =
                traverse(
                        TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.ECatalog.name()),
                        centralId);
        return listVertex(
                        BomVertex::new,
                                queryBuilder.selectFrom(traverseCatalog).where(MetaFields.clazz.eq(BOMClassDefinition.V.VBom.name())),
                                BOMClassDefinition.V.VBom.name())
                .stream()
                .findFirst();
    }

    public CentralVertex getCentral() {
        return searchCentral().orElseThrow(Suppliers.illegalState("Central node is not defined"));
    }

    /**
     * With more than one central vertex stored, whichever findAll returns first is the one every
     * other method uses.
     */
    private Optional<CentralVertex> searchCentral() {
        return findAll().stream().findFirst();
    }

    public LicensePolicyVertex getDefaultPolicy() {
        return searchDefaultPolicy(getCentral().getId())
                .orElseThrow(Suppliers.illegalState("No default license policy defined"));
    }

    /**
     * Same traversal pattern as searchCatalog, but over EDefaultPolicy edges and filtered to
     * VLicensePolicy records.
     */
    private Optional<LicensePolicyVertex> searchDefaultPolicy(String centralId) {
        String traverseDefaultPolicy =
                traverse(
                        TraverseType.OUT_DEFINED.value(BOMClassDefinition.E.EDefaultPolicy.name()),
                        centralId);
        return listVertex(
                        LicensePolicyVertex::new,
                                queryBuilder.selectFrom(traverseDefaultPolicy).where(MetaFields.clazz.eq(BOMClassDefinition.V.VLicensePolicy.name())),
                                BOMClassDefinition.V.VLicensePolicy.name())
                .stream()
                .findFirst();
    }

    public void setDefaultPolicy(LicensePolicyVertex vertex) {
        CentralVertex central = getCentral();
        // Only the first default policy found is unlinked, so the central vertex ends with one
        // EDefaultPolicy edge when it started with at most one.
        searchDefaultPolicy(central.getId())
                .ifPresent(
                        dlp -> unlink(central, dlp, BOMClassDefinition.E.EDefaultPolicy));
        // getCentral is resolved again here rather than reusing the central variable, so it
        // queries the central vertex a second time.
        link(getCentral(), vertex, BOMClassDefinition.E.EDefaultPolicy);
    }
}
