/*
 * Reads and changes the single catalog BOM held by the central store. Change requests arrive as
 * CatalogRequest objects and are routed by double dispatch: updateCatalog calls accept, which
 * calls back into the matching visit overload. Adding runs as a task on the injected executor.
 * Removing deletes catalog components and marks the components that referenced them as LOCAL.
 * Changing the policy replaces the catalog's policy edge. After adds and removes, basic KPIs are
 * recomputed in the background for each affected BOM.
 */
package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.api.model.request.catalog.AddRequest;
import com.brinorix.sca.scar.server.api.model.request.catalog.CatalogRequest;
import com.brinorix.sca.scar.server.api.model.request.catalog.ChangePolicyRequest;
import com.brinorix.sca.scar.server.api.model.request.catalog.RemoveRequest;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CatalogAdd;
import com.brinorix.sca.scar.server.bom.domain.CatalogBomVertex;
import com.brinorix.sca.scar.server.bom.exception.CatalogNotFoundException;
import com.brinorix.sca.scar.server.bom.handler.CatalogWriter;
import com.brinorix.sca.scar.server.bom.model.CatalogView;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.bom.transformer.Products;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.util.task.TaskRunnable;
import com.brinorix.sca.util.java.Consumers;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CatalogService implements CatalogRequest.CatalogRequestVisitor {


    private final CentralDao centralDao;

    private final BomDao bomDao;

    private final ComponentDao componentDao;

    private final LicensePolicyDao licensePolicyDao;

    private final KPIComputer kpiComputer;

    /**
     * Receives the add work as a task seeded with a fresh CatalogAdd; visit(AddRequest) does no
     * lookups itself and only submits.
     */
    private final TaskExecutor<CatalogAdd> catalogAddExecutor;

    private final CatalogWriter catalogWriter;

    public CatalogService(CentralDao centralDao,
                          BomDao bomDao,
                          ComponentDao componentDao,
                          LicensePolicyDao licensePolicyDao,
                          KPIComputer kpiComputer,
                          TaskExecutor<CatalogAdd> catalogAddExecutor,
                          CatalogWriter catalogWriter) {
        this.centralDao = centralDao;
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.licensePolicyDao = licensePolicyDao;
        this.kpiComputer = kpiComputer;
        this.catalogAddExecutor = catalogAddExecutor;
        this.catalogWriter = catalogWriter;
    }

    // ------------------------------------------------------------------------
    // Public ways
    // ------------------------------------------------------------------------

    public CatalogView getCatalog() {
        // The catalog is loaded with its policy; a null result means no catalog exists and
        // surfaces as CatalogNotFoundException.
        return Optional.ofNullable(this.centralDao.getCatalogWithPolicy())
                .map(CatalogService::from)
                .orElseThrow(CatalogNotFoundException::new);
    }

    public void updateCatalog(CatalogRequest request) {
        // The request's runtime type picks the visit overload below; a null request fails here
        // with NullPointerException.
        request.accept(this);
    }

    @Override
    public void visit(AddRequest addRequest) {
        // All validation happens inside run, so a bad origin id or a missing catalog fails when
        // the task runs, not during this call.
        this.catalogAddExecutor.execute(new TaskRunnable<CatalogAdd>(new CatalogAdd()) {
            @Override
            public void run() {
                CatalogAdd catalogAdd = getPrepared();
                // The origin must resolve to an existing BOM that is not the catalog itself. A
                // null request, null origin, unknown id or the catalog's own id all end in
                // IllegalStateException.
                BomVertex bomVertex = Optional.ofNullable(addRequest)
                        .map(AddRequest::getOrigin)
                        .map(RequestUtils::decodeId)
                        .flatMap(bomDao::findById)
                        .filter(Predicates.negate(BomVertex::isCatalog))
                        .orElseThrow(IllegalStateException::new);
                // Records the encoded catalog and origin BOM ids on the task's CatalogAdd; a
                // missing catalog throws NoSuchElementException before any component is written.
                Optional.ofNullable(centralDao.getCatalog())
                        .map(Functions.peek(c -> {
                            catalogAdd.setCatalogId(RequestUtils.encodeId(c.getId()));
                            catalogAdd.setBomId(RequestUtils.encodeId(bomVertex.getId()));
                        }))
                        .orElseThrow(NoSuchElementException::new);
                // addRequest is non-null here because the origin check above would already have
                // thrown. A null component list is treated as empty: nothing is written, but KPIs
                // are still recomputed.
                Objects.requireNonNullElse(addRequest.getComponentIds(), List.<String>of())
                        .stream()
                        .map(RequestUtils::decodeId)
                        .forEach(Consumers.evictThrowable(catalogWriter::addComponentToCatalog));
                // KPIs are recomputed for the origin BOM, not for the catalog.
                kpiComputer.computeBasicKPIBackground(bomVertex);
            }
        });
    }

    @Override
    public void visit(RemoveRequest removeRequest) {
        // A set, so a BOM fed by several removed components is recomputed once; e.g. removing two
        // catalog components both referenced from BOM X yields {X} and one KPI run.
        Set<String> bomsToUpdate = new HashSet<>();
        // A null request or null id list gives an empty list, and the method then does nothing.
        Optional.ofNullable(removeRequest)
                .map(CatalogRequest::getComponentIds)
                .orElseGet(ArrayList::new)
                .stream()
                .map(RequestUtils::decodeId)
                .forEach(cid -> bomsToUpdate.addAll(Objects.requireNonNull(removeComponentFromCatalog(cid))));
        // Ids whose BOM no longer resolves are skipped.
        bomsToUpdate.forEach(id -> this.bomDao.findById(id).ifPresent(kpiComputer::computeBasicKPIBackground));
    }

    @Override
    public void visit(ChangePolicyRequest changePolicyRequest) {
        // A missing request or policy id throws IllegalStateException; an id matching no policy
        // throws NoSuchElementException.
        String policyId = Optional.ofNullable(changePolicyRequest)
                .map(ChangePolicyRequest::getPolicyId)
                .orElseThrow(IllegalStateException::new);
        LicensePolicyVertex policy = licensePolicyDao.findById(RequestUtils.decodeId(policyId))
                .orElseThrow(NoSuchElementException::new);
        // All lookups finish before the transaction opens, so any failure leaves the catalog's
        // edges untouched.
        BomVertex catalog = Optional.ofNullable(this.centralDao.getCatalog()).orElseThrow(NoSuchElementException::new);
        this.bomDao.withTransaction(session -> {
            // Existing EPolicy edges are unlinked before the new one is linked, within one
            // transaction; reversing the order could let the unlink remove the new edge as well.
            this.bomDao.unlinkAll(catalog, BOMClassDefinition.E.EPolicy, session);
            this.bomDao.link(catalog, policy, BOMClassDefinition.E.EPolicy, session);
        });
    }

    // ------------------------------------------------------------------------
    // Private ways
    // ------------------------------------------------------------------------

    private Set<String> removeComponentFromCatalog(String id) {
        // Only components owned by the catalog BOM are removed. An id in any other BOM, or in
        // none, returns an empty set and changes nothing.
        if (this.bomDao.findByComponent(id).filter(BomVertex::isCatalog).isPresent()) {
            ComponentVertex componentVertex = this.componentDao.findById(id)
                    .orElseThrow(NoSuchElementException::new);
            // Components that point at this one through EFrom edges are read before the
            // transaction deletes their target.
            List<ComponentVertex> linkedComponents = this.componentDao.findByLink(id, BOMClassDefinition.V.VComponent, BOMClassDefinition.E.EFrom);
            // Snippets and files are deleted before the component itself. Each former dependent is
            // then marked LOCAL and saved in the same transaction.
            this.componentDao.withTransaction(session -> {
                this.componentDao.deleteSnippets(componentVertex, session);
                this.componentDao.deleteFiles(componentVertex, session);
                this.componentDao.delete(componentVertex, session);
                linkedComponents.forEach(c -> {
                    c.setSource(BomSource.LOCAL.name());
                    this.componentDao.save(c, session);
                });
            });
            // Returns the ids of the BOMs that own the former dependents, which the caller
            // recomputes; dependents with no BOM are dropped.
            return linkedComponents.stream()
                    .map(c -> this.bomDao.findByComponent(c.getId()))
                    .flatMap(Optional::stream)
                    .filter(Objects::nonNull)
                    .map(Vertex::getId)
                    .collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    private static CatalogView from(BomVertex vertex) {
        // A CatalogBomVertex contributes its license policy to the view. Any other BomVertex type
        // yields a view with a null policy.
        return Optional.ofNullable(vertex)
                .filter(v -> CatalogBomVertex.class.isAssignableFrom(v.getClass()))
                .map(CatalogBomVertex.class::cast)
                .map(cbv -> new CatalogView(cbv.getId(), VertexUtils.encodeId(cbv), Products.from(cbv.getLicensePolicy())))
                .orElseGet(() -> new CatalogView(vertex.getId(), VertexUtils.encodeId(vertex), null));
    }
}
