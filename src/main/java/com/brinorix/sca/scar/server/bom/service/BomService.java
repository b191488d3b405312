package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.exception.BomNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.ComponentNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.KpisNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.RootNodeNotFoundException;
import com.brinorix.sca.scar.server.bom.handler.DisplayNameResolver;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.CategoryView;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.FolderView;
import com.brinorix.sca.scar.server.bom.model.NodeView;
import com.brinorix.sca.scar.server.bom.model.request.ChangeComponentsCategoryRequest;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.bom.transformer.Boms;
import com.brinorix.sca.scar.server.bom.transformer.Files;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.handler.ComponentTransforms;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.core.dao.FindConfiguration;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.scar.server.core.transformer.FindConfigurationTransformers;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;
import com.brinorix.sca.scar.server.kpi.transformer.KpiTransformer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.license.transformer.LicenseTransformer;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.util.StreamUtils;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class BomService {

    private final BomDao bomDao;
    private final ComponentDao componentDao;
    private final FolderDao folderDao;
    private final FileDao fileDao;
    private final LicenseDao licenseDao;
    private final LicensePolicyDao licensePolicyDao;
    private final KPIDao kpiDao;
    private final KPIComputer kpiComputer;
    private final DisplayNameResolver displayNameResolver;

    /**
     * Static, so it is shared by every BomService instance; it serializes category changes so two
     * requests cannot interleave their component writes and KPI recompute requests.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public BomService(BomDao bomDao, ComponentDao componentDao, FolderDao folderDao, FileDao fileDao, LicenseDao licenseDao, LicensePolicyDao licensePolicyDao, KPIDao kpiDao, KPIComputer kpiComputer, DisplayNameResolver displayNameResolver) {
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.folderDao = folderDao;
        this.fileDao = fileDao;
        this.licenseDao = licenseDao;
        this.licensePolicyDao = licensePolicyDao;
        this.kpiDao = kpiDao;
        this.kpiComputer = kpiComputer;
        this.displayNameResolver = displayNameResolver;
    }

    /*
     * BomView related methods.
     */
    public Collection<BomView> getAllBoms() {
        return bomDao.findAll().stream().map(Boms::from).collect(Collectors.toList());
    }

    public BomView getBom(String id) {
        // The encoded id is kept for the exception message, while the decoded id goes to the DAO.
        return bomDao.findById(RequestUtils.decodeId(id)).map(Boms::from).orElseThrow(() -> new BomNotFoundException(id));
    }

    public Collection<CategoryView> getCategories(String bomId) {
        final Set<String> refs = new HashSet<>();
        // peek records each stored category reference so the default-category pass below can skip
        // it; if the stored info has references A and B, only default constants named neither A
        // nor B are appended.
        final List<CategoryView> views = bomDao.findCategoryInfo(RequestUtils.decodeId(bomId)).stream()
            .peek(categoryInfo -> refs.add(categoryInfo.getReference())).map(categoryInfo -> Boms.from(displayNameResolver, categoryInfo, bomId))
            .collect(Collectors.toList());

        // Add the default categories not already present in the bom
        DefaultCategory.stream().filter(Predicates.negate(c -> refs.contains(c.name()))).map(c -> Boms.from(c, bomId)).forEach(views::add);

        // Each view's original id, stored or default, must be the name of a DefaultCategory
        // constant, or valueOf throws IllegalArgumentException; views are ordered by that
        // constant's display order.
        return views.stream().sorted(Comparator.comparingInt(cv -> DefaultCategory.valueOf(cv.getOriginalId()).getDisplayOrder())).collect(Collectors.toList());
    }

    public Collection<ComponentView> getComponents(String bomId, GetRequest paginationRequest) {
        // Passes a null category name, which the three-argument overload hands to the DAO
        // unchanged.
        return getComponents(bomId, null, paginationRequest);
    }

    public Collection<ComponentView> getComponents(String bomId, String categoryName, GetRequest paginationRequest) {
        // A null pagination request falls back to a fresh default FindConfiguration instead of
        // failing.
        final Optional<GetRequest> optionalGetRequest = Optional.ofNullable(paginationRequest);

        final String decodeBomId = RequestUtils.decodeId(bomId);
        final Map<String, ComplianceLevel> mapping = getAllBomLicenseComplianceLevel(bomId);

        // The category name is Base64-URL decoded only when Opt.ofBlankString yields it; otherwise
        // the original value, including null, reaches the DAO. Each component view gets the
        // encoded bomId and the compliance mapping.
        return componentDao
            .findBomComponents(decodeBomId, Opt.ofBlankString(categoryName).map(Normalizes::decodeBase64URL).orElse(categoryName), optionalGetRequest.map(FindConfigurationTransformers::from).orElseGet(FindConfiguration::new)).stream()
            .map(c -> ComponentTransforms.from(c, bomId, mapping)).collect(Collectors.toList());
    }

    public ComponentView getComponent(String bomId, String id) {
        final String decodeId = RequestUtils.decodeId(id);
        // The mapping lets ComponentTransforms attach the BOM's compliance level to the
        // component's licenses; an unknown component raises ComponentNotFoundException carrying
        // the encoded id.
        final Map<String, ComplianceLevel> mapping = getAllBomLicenseComplianceLevel(bomId);

        return componentDao.findByIdWithLV(decodeId)//
            .map(c -> ComponentTransforms.from(c, bomId, mapping))//
            .orElseThrow(() -> new ComponentNotFoundException(id));
    }

    public Collection<FileView> getComponentFiles(String bomId, String id) {
        final String decodeId = RequestUtils.decodeId(id);
        final Map<String, ComplianceLevel> mapping = getAllBomLicenseComplianceLevel(bomId);

        // The files linked to the component are loaded together with their licenses, and each file
        // view is labelled through the same compliance mapping.
        return fileDao.findByComponentWithLicense(decodeId)//
            .stream().map(fileVertex -> Files.from(fileVertex, mapping)).collect(Collectors.toList());
    }

    public FolderView getRootNode(String bomId) {
        // The view holds both the vertex's raw id and its form from VertexUtils.encodeId, plus the
        // bomId as given; a BOM without a root raises RootNodeNotFoundException.
        return bomDao.findRootNode(RequestUtils.decodeId(bomId))//
            .map(fv -> new FolderView(fv.getId(), VertexUtils.encodeId(fv), fv.getName(), bomId))//
            .orElseThrow(() -> new RootNodeNotFoundException(bomId));
    }

    public Collection<NodeView> getNodeChildren(String bomId, String id) {
        // bomId must be non-blank before any query runs, while the folder id is decoded without a
        // check; each child node becomes a NodeView through Files.from.
        Map<String, ComplianceLevel> mapping = getAllBomLicenseComplianceLevel(Args.notBlank(bomId));

        return folderDao.findChildren(RequestUtils.decodeId(id))//
            .stream().map(nv -> Files.from(nv, bomId, mapping)).collect(Collectors.toList());
    }

    public void updateLicensePolicy(String bomId, String policyId) {
        // Only policyId is checked here; a missing BOM raises BomNotFoundException, while a
        // missing policy raises a plain NoSuchElementException.
        Args.notBlank(policyId);

        final BomVertex bom = bomDao.findById(RequestUtils.decodeId(bomId)).orElseThrow(() -> new BomNotFoundException(bomId));
        final LicensePolicyVertex policy = licensePolicyDao.findById(RequestUtils.decodeId(policyId)).orElseThrow(NoSuchElementException::new);

        bomDao.withTransaction(session -> {
            // Update bom object.
            bom.setUpdated(Instant.now());
            bomDao.save(bom, session);

            // Remove policy if necessary and re-create it.
            bomDao.unlinkAll(bom, BOMClassDefinition.E.EPolicy, session);
            // The existing EPolicy edges are removed before the new link is made, so repeated
            // updates do not leave the BOM linked to earlier policies.
            bomDao.link(bom, policy, BOMClassDefinition.E.EPolicy, session);
        });

        // The license KPI recompute is requested only after the transaction block returns, so it
        // starts once the new policy link has been written.
        kpiComputer.computeLicenseKPIBackground(bom);
    }

    public void updateComponentsCategory(String bomId, ChangeComponentsCategoryRequest changeCategory) {
        Args.notNull(changeCategory, "changeCategory request is mandatory");

        // A null or empty id list returns here, before the category is validated, the lock is
        // taken or any KPI recompute starts.
        if (Optional.ofNullable(changeCategory.getComponentIds()).filter(Predicates.notEmptyCollection()).isEmpty()) { return; }

        // The category text is turned into the name of its DefaultCategory constant; if no
        // constant results, IllegalArgumentException is thrown before any write.
        final String category = Opt.ofBlankString(changeCategory.getCategory())//
            .map(Functions.evictThrowable(DefaultCategory::valueOf))//
            .map(Enum::name)//
            .orElseThrow(IllegalArgumentException::new);

        lock.lock();
        try {
            // Retrieve bom
            final BomVertex bomVertex = bomDao.findById(RequestUtils.decodeId(bomId)).orElseThrow(NoSuchElementException::new);
            // Update component one by one
            changeCategory.getComponentIds()//
                .stream()//
                .map(RequestUtils::decodeId)//
                .forEach(componentId -> componentDao.withTransaction(session -> {
                    // Each component id runs in its own transaction. An unknown id throws
                    // NoSuchElementException here; if that escapes withTransaction, the remaining
                    // ids are not processed and the KPI recompute is skipped, while finally still
                    // releases the lock.
                    final ComponentVertex vertex = componentDao.findById(componentId, session).orElseThrow(NoSuchElementException::new);
                    componentDao.updateCategoryLink(vertex, category, session);

                    // The category is stored on the vertex as well as relinked, so the property
                    // and the category edge name the same category.
                    vertex.setCategory(category);
                    componentDao.save(vertex, session);
                }));

            kpiComputer.computeBasicKPIBackground(bomVertex);
        }
        finally {
            lock.unlock();
        }
    }

    public void updateBomReviewStep(String bomId, int step) {
        // The step is stored exactly as given, with no range check, together with a fresh update
        // timestamp.
        final BomVertex bom = bomDao.findById(RequestUtils.decodeId(bomId)).orElseThrow(() -> new BomNotFoundException(bomId));

        bomDao.withTransaction(session -> {
            bom.setReviewStep(step);
            bom.setUpdated(Instant.now());
            bomDao.save(bom, session);
        });
    }

    /*
     * Compliance view related methods.
     */
    public Collection<LightLicenseView> getCompliances(String id) {
        final Map<String, ComplianceLevel> definedCompliances = getAllBomLicenseComplianceLevel(id);
        return licenseDao.findAll()//
            .stream()//
            .sorted(Comparator.comparing(LicenseVertex::getSpdxId, String.CASE_INSENSITIVE_ORDER))//
            .map(lv -> LicenseTransformer.fromLight(lv, definedCompliances))//
            .collect(Collectors.toList());
    }

    /*
     * KPIs view related methods.
     */
    public Collection<KPIsView> getKpisFromProject(String projectId) {
        // The project id is decoded, and each KPI record found for the project yields one view.
        return kpiDao.findByProject(RequestUtils.decodeId(projectId)).stream()//
            .map(KpiTransformer::from)//
            .collect(Collectors.toList());
    }

    public KPIsView getKpis(String bomId) {
        // A BOM without KPIs raises KpisNotFoundException carrying the encoded id.
        return kpiDao.findByBom(RequestUtils.decodeId(bomId))//
            .map(KpiTransformer::from)//
            .orElseThrow(() -> new KpisNotFoundException(bomId));
    }

    /*
     * BOMSearch related methods
     */
    public Collection<BomView> searchBomFromComponent(String id) {
        // Each linked component is resolved to its owning BOM through findByComponent and then
        // reloaded by id. A component with no BOM, or a BOM id that no longer loads, throws
        // IllegalStateException. distinctByKey keeps the first BOM per vertex id, so two matching
        // components in one BOM yield one view.
        return componentDao.findByLink(RequestUtils.decodeId(id), BOMClassDefinition.V.VComponent, BOMClassDefinition.E.EFrom).stream()
            .map(c -> bomDao.findById(bomDao.findByComponent(c.getId())
                .orElseThrow(IllegalStateException::new)
                .getId())
                .orElseThrow(IllegalStateException::new))
            .filter(StreamUtils.distinctByKey(Vertex::getId)).map(Boms::from).distinct().collect(Collectors.toList());
    }

    public Collection<BomView> searchBomFromVulnerability(String id) {
        // The same resolution as the component search, starting from the vulnerability through
        // EVulnerability edges.
        return componentDao.findByLink(RequestUtils.decodeId(id), BOMClassDefinition.V.VVulnerability, BOMClassDefinition.E.EVulnerability).stream()
            .map(c -> bomDao.findById(bomDao.findByComponent(c.getId())
                .orElseThrow(IllegalStateException::new)
                .getId())
                .orElseThrow(IllegalStateException::new))
            .filter(StreamUtils.distinctByKey(Vertex::getId)).map(Boms::from)//
            .collect(Collectors.toList());
    }

    public Collection<BomView> searchBomFromLicense(String id) {
        // The same resolution again, starting from the license through ELicense edges.
        return componentDao.findByLink(RequestUtils.decodeId(id), BOMClassDefinition.V.VLicense, BOMClassDefinition.E.ELicense).stream()
            .map(c -> bomDao.findById(bomDao.findByComponent(c.getId())
                .orElseThrow(IllegalStateException::new)
                .getId())
                .orElseThrow(IllegalStateException::new))
            .filter(StreamUtils.distinctByKey(Vertex::getId)).map(Boms::from)//
            .collect(Collectors.toList());
    }

    private Map<String, ComplianceLevel> getAllBomLicenseComplianceLevel(String bomId) {
        return licenseDao.findBomLicenses(RequestUtils.decodeId(bomId))//
            .stream()//
            .collect(Collectors.toMap(LicenseVertex::getSpdxId, BomLicenseVertex::getComplianceLevel));
    }
}
