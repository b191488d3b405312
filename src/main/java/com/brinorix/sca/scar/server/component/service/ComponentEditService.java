/*
 * Edits the components of a bill of materials held in an OrientDB graph: renaming, full field
 * updates, merging several components into one, splitting one by a file grouping, and moving files
 * into an existing or a new component. Each public operation first loads the components and their
 * owning BOM outside any transaction and prepares new or changed vertices in memory. It then
 * writes everything inside one componentDao transaction, rebuilding license, vulnerability, file
 * and snippet edges through the private helpers. Content-changing paths stamp the BOM through
 * updateBomStatus, and most then start a background KPI computation after the transaction.
 */
package com.brinorix.sca.scar.server.component.service;

import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EContains;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EFrom;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.ELicense;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.E.EVulnerability;
import static com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition.V.VComponent;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.createMergeComment;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.createSplitComment;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.distinct;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.getUniqueOrDefault;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.mergeCopyright;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.mergeLicenses;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.mergeLists;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.mergeSets;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.mergeVulnerabilities;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.recomputePath;
import static com.brinorix.sca.scar.server.util.RequestUtils.decodeId;

import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.handler.ComponentSortHandler;
import com.brinorix.sca.scar.server.component.model.request.FullUpdateRequest;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.preference.domain.BomPreferences;
import com.brinorix.sca.scar.server.preference.domain.BomType;
import com.brinorix.sca.scar.server.preference.handler.BomPreferencesHandler;
import com.brinorix.sca.scar.server.risk.ObsolescenceComputer;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;

/**
 * Handle the edition of components.
 */
public class ComponentEditService {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(ComponentEditService.class);
    private final ComponentDao componentDao;
    private final BomDao bomDao;
    private final LicenseDao licenseDao;
    private final VulnerabilityDao vulnerabilityDao;
    private final FileDao fileDao;

    private final SnippetDao snippetDao;
    private final KPIComputer kpiComputer;
    private final BomPreferencesHandler bomPreferencesHandler;

    /**
     * Static, so it is shared by every instance in the JVM and only one split runs at a time;
     * merges, renames, moves and updates do not take it.
     */
    private static final ReentrantLock splitLock = new ReentrantLock();
    /**
     * Guards the private updateComponent, including its recursive calls on linked components;
     * being reentrant, the same thread can take it again during that recursion without blocking
     * itself.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public ComponentEditService(ComponentDao componentDao,
                                BomDao bomDao,
                                LicenseDao licenseDao,
                                VulnerabilityDao vulnerabilityDao,
                                FileDao fileDao,
                                SnippetDao snippetDao,
                                KPIComputer kpiComputer,
                                BomPreferencesHandler bomPreferencesHandler) {
        this.componentDao = componentDao;
        this.bomDao = bomDao;
        this.licenseDao = licenseDao;
        this.vulnerabilityDao = vulnerabilityDao;
        this.fileDao = fileDao;
        this.snippetDao = snippetDao;
        this.kpiComputer = kpiComputer;
        this.bomPreferencesHandler = bomPreferencesHandler;
    }


    /**
     * Blank names are rejected before any lookup; a missing component or BOM ends in
     * NoSuchElementException with nothing written.
     */
    public void rename(String componentId, String newName) {
        Guards.notBlank(newName);

        // Find component and bom
        ComponentVertex component = componentDao.findById(decodeId(componentId))
                .orElseThrow(NoSuchElementException::new);
        BomVertex bomVertex = bomDao.findByComponent(component.getId())
                .orElseThrow(NoSuchElementException::new);

        // The save below only runs if isContentEdited reports true after these two calls, so a
        // rename is persisted only when they mark the vertex as edited.
        component.recordEdit();
        component.setName(newName);

        // Save modifications
        componentDao.withTransaction(session -> {
            if (component.isContentEdited()) {
                // updateSource is true, so an edited component is also stamped LOCAL and flagged
                // modified before it is saved.
                updateAndSaveComponent(component, session, true);
                updateBomStatus(bomVertex, session);
            }
        });
    }

    /**
     * Calls the private overload with isLinkedComponent false, which lets changes to a catalog
     * component reach its linked copies.
     */
    public void updateComponent(String id, FullUpdateRequest request) {
        updateComponent(decodeId(id), request, false);
    }

    /**
     * Needs a non-blank name and at least two ids; every id is loaded with its licenses and
     * vulnerabilities, and any missing one aborts the merge before anything is written.
     */
    public void merge(List<String> ids, String mergeName, String mergeDescription, String selectedId) {
        Guards.notBlank(mergeName, Suppliers.illegalArgument("name is mandatory"));
        List<ComponentVertex> fromComponents = Guards.minimumSize(ids, 2).stream()
                .map(id -> componentDao.findByIdWithLV(decodeId(id)))
                .flatMap(o -> o.map(Stream::of).orElseThrow(NoSuchElementException::new))
                .collect(Collectors.toList());
        // Only the first component's BOM is looked up, and that BOM receives the merged component.
        BomVertex bomVertex = bomDao.findByComponent(fromComponents.get(0).getId())
                .orElseThrow(NoSuchElementException::new);
        // get all files to add to the new one
        List<FileVertex> files = fromComponents.stream()
                .flatMap(c -> fileDao.findByComponent(c.getId()).stream())
                .collect(Collectors.toList());
        // get all the snippets to add to the new one
        List<SnippetVertex> snippets = fromComponents.stream()
                .flatMap(c -> snippetDao.findByComponent(c.getId()).stream())
                .collect(Collectors.toList());

        // A selected id copies that component's fields, licenses and vulnerabilities under the new
        // name; without one, every field is merged from all source components.
        BomComponentVertex mergedComponent = Opt.ofBlankString(selectedId)
                .map(id -> createWithSelected(mergeName, fromComponents, id))
                .orElseGet(() -> createAndMergeFields(mergeName, fromComponents));
        mergedComponent.setSource(BomSource.LOCAL.name());
        mergedComponent.setDescription(mergeDescription);
        // The path is rebuilt from the files of all source components in both branches.
        mergedComponent.setPath(recomputePath(files));
        // move the component to sandbox
        String categoryName = bomPreferencesHandler.findByType(bomVertex.isCatalog() ? BomType.CATALOG.name() : BomType.BOMS.name())
                .map(BomPreferences::isMoveMergedComponents)
                .filter(move -> move)
                .map(move -> DefaultCategory.SANDBOX.name())
                .orElse(fromComponents.get(0).getCategory());
        // The category is SANDBOX only when the preference for this BOM type sets
        // isMoveMergedComponents; with no preference or false, the merged component takes the
        // first source component's category.
        mergedComponent.setCategory(categoryName);
        mergedComponent.setComments(createMergeComment(fromComponents));
        componentDao.withTransaction(session -> {
            // The merged vertex is saved first so it exists before the BOM, license,
            // vulnerability, file and snippet edges are attached to it.
            componentDao.save(mergedComponent, session);
            bomDao.addComponent(bomVertex, mergedComponent, categoryName, session);
            // Update licenses and vulnerabilities
            updateLicenses(mergedComponent, session);
            updateVulnerabilities(mergedComponent, session);
            // Link new component to files and snippets
            if (!files.isEmpty()) {
                // Each count is reset before adding so it equals exactly the merged total. A
                // copied selected component would otherwise keep its own count and add to it.
                mergedComponent.setCountFiles(0L);
                addFiles(mergedComponent, files, session);
            }
            if (!snippets.isEmpty()) {
                mergedComponent.setCountSnippets(0L);
                addSnippets(mergedComponent, snippets, session);
            }
            // Delete components to merge
            fromComponents.forEach(c -> componentDao.delete(c, session));
            updateBomStatus(bomVertex, session);
        });
        // Runs after the transaction; unlike split, an exception thrown here reaches the caller
        // even though the merge is already committed.
        kpiComputer.computeBasicKPIBackground(bomVertex);
    }

    public void split(String id, Function<FileVertex, String> mapper) {
        // A null mapper fails with IllegalStateException before the lock is taken.
        Guards.notNull(mapper, IllegalStateException::new);
        // Held across the lookups and the write, and released in the finally block even when
        // either of them throws.
        splitLock.lock();
        try {
            // find component and license
            BomComponentVertex componentToSplit = componentDao.findByIdWithLV(decodeId(id))
                    .orElseThrow(NoSuchElementException::new);
            // Snippets are collected before the source component is deleted, because they are
            // reattached to one of the new components.
            Collection<SnippetVertex> snippets = snippetDao.findByComponent(componentToSplit.getId());
            // find the bom
            BomVertex bomVertex = bomDao.findByComponent(componentToSplit.getId())
                    .orElseThrow(NoSuchElementException::new);
            // move the components to sandbox
            String categoryName = bomPreferencesHandler.findByType(bomVertex.isCatalog() ? BomType.CATALOG.name() : BomType.BOMS.name())
                    .map(BomPreferences::isMoveSplitComponents)
                           .filter(Boolean.TRUE::equals)
                           .map(move -> DefaultCategory.SANDBOX.name())
                           .orElse(componentToSplit.getCategory());
            // map files to component initialized with license and vulnerability
            var splitGroup = fileDao.findByComponentWithLicense(componentToSplit.getId()).stream()
                    // group files by the caller criteria
                    .collect(Collectors.groupingBy(mapper))
                    .entrySet().stream()
                    // map each group to a new component
                    .map(e -> {
                        // Each group of files becomes a copy of the source component;
                        // Collectors.groupingBy throws NullPointerException if the mapper returns
                        // null for any file. Example: source "libfoo" with group key "core" gives
                        // "libfoo (core)".
                        ComponentVertex c = componentToSplit.copy();
                        c.setName(c.getName() + " (" + e.getKey() + ')');
                        c.setSource(BomSource.LOCAL.name());
                        // recompute path
                        c.setPath(recomputePath(e.getValue()));
                        // move the component to sandbox
                        c.setCategory(categoryName);
                        c.setComments(createSplitComment(componentToSplit));
                        // The copy is marked not modified, even though its source is set to LOCAL.
                        c.setModified(false);
                        // get file licenses
                        List<LicenseVertex> licenses = e.getValue().stream()
                                   .map(FileVertex::getLicenses)
                                   .flatMap(Collection::stream)
                                   .filter(distinct(LicenseVertex::getSpdxId))
                                   .collect(Collectors.toList());
                        return new AbstractMap.SimpleEntry<>(new BomComponentVertex(c, licenses, componentToSplit.getVulnerabilities()), e.getValue());
                    })
                    // transform the stream to map
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // With no files there are no groups, so nothing is written, the source component stays
            // and no KPI run is started.
            if (!splitGroup.isEmpty()) {
                // start transaction
                componentDao.withTransaction(session -> {
                    // for each group of file create new component and fill related (licenses, vuln, snippets, ...)
                    splitGroup.forEach((component, fileList) -> {
                        componentDao.save(component, session);
                        // add component in the bom and category
                        bomDao.addComponent(bomVertex, component, categoryName, session);
                        updateLicenses(component, session);
                        updateVulnerabilities(component, session);
                        // updateFiles clears any contains edges and resets the count before
                        // linking, so the count equals the group's file total.
                        updateFiles(component, fileList, session);
                    });
                    if (!snippets.isEmpty()) {
                        // All snippets go to one new component, the first key the map yields; that
                        // choice follows the map's iteration order, not the group keys.
                        ComponentVertex first = splitGroup.keySet().stream().findFirst().orElseThrow(IllegalStateException::new);
                        snippets.forEach(s -> componentDao.addSnippet(first, s, session));
                    }
                    // delete source component
                    componentDao.delete(componentToSplit, session);
                    updateBomStatus(bomVertex, session);
                });
                try {
                    // Its failure is only logged, so split returns normally once the transaction
                    // has committed.
                    kpiComputer.computeBasicKPIBackground(bomVertex);
                } catch (Exception e) {
                    LOGGER.warn("ignored computeBasicKPIBackground");
                }
            }
        } finally {
            splitLock.unlock();
        }
    }

    public void moveFiles(List<String> fileIds, String destId) {
        // Only the first file id is used to find the source component, so the moved files are all
        // taken from that component.
        Guards.minimumSize(fileIds, 1, Suppliers.illegalArgument("at least one file must be specified"));
        // Find component from first file
        ComponentVertex originalComponent = componentDao.findByFile(decodeId(fileIds.get(0)))
                .orElseThrow(NoSuchElementException::new);
        // Find destination component
        BomComponentVertex destComponent = componentDao.findByIdWithLV(decodeId(destId))
                .orElseThrow(NoSuchElementException::new);
        // Find bom
        BomVertex bomVertex = bomDao.findByComponent(originalComponent.getId())
                .orElseThrow(NoSuchElementException::new);
        // Move files
        componentDao.withTransaction(session -> {
            // The destination is saved first; internalMoveFiles then sets its path, file edges and
            // license list, and updateLicenses rewrites its license edges from that list.
            updateAndSaveComponent(destComponent, session, true);
            internalMoveFiles(fileIds, originalComponent, destComponent, session, false);
            updateLicenses(destComponent, session);
            updateBomStatus(bomVertex, session);
        });
        // Recompute fields
        recomputeFileCountForComponent(destComponent);
        // Recompute KPI
        kpiComputer.computeBasicKPIBackground(bomVertex);
    }

    public void createFromFiles(List<String> fileIds, String name, String description) {
        Guards.minimumSize(fileIds, 1, Suppliers.illegalArgument("at least one file must be specified"));
        Guards.notBlank(name, Suppliers.illegalArgument("name is mandatory"));
        // Find component from the first file
        ComponentVertex originalComponent = componentDao.findByFile(decodeId(fileIds.get(0)))
                .orElseThrow(NoSuchElementException::new);
        // Find bom
        BomVertex bomVertex = bomDao.findByComponent(originalComponent.getId())
                .orElseThrow(NoSuchElementException::new);
        // New components always start in SANDBOX with a LOCAL source, whatever the source
        // component's category was.
        ComponentVertex newComponent = new ComponentVertex(name);
        newComponent.setDescription(description);
        newComponent.setSource(BomSource.LOCAL.name());
        newComponent.setCategory(DefaultCategory.SANDBOX.name());
        componentDao.withTransaction(session -> {
            ComponentVertex savedComponent = componentDao.save(newComponent, session);
            // Wraps the saved vertex, not the unsaved one, so the edges created below attach to
            // the stored record.
            BomComponentVertex destComponent = new BomComponentVertex(savedComponent, null, null);
            // isNew is true, so no existing files are queried for the destination and its path
            // comes from the moved files alone.
            internalMoveFiles(fileIds, originalComponent, destComponent, session, true);
            bomDao.addComponent(bomVertex, destComponent, DefaultCategory.SANDBOX.name(), session);
            // Writes license edges from the list internalMoveFiles built out of the moved files'
            // licenses.
            updateLicenses(destComponent, session);
            updateBomStatus(bomVertex, session);
        });
        // Recompute KPI
        kpiComputer.computeBasicKPIBackground(bomVertex);
    }

    private BomComponentVertex createAndMergeFields(String mergeName,
                                                    List<ComponentVertex> fromComponents) {
        // Licenses and vulnerabilities are merged across all sources; text fields use
        // getUniqueOrDefault with an empty-string fallback, and allVersions falls back to an empty
        // LinkedHashMap.
        List<LicenseVertex> licenses = mergeLicenses(fromComponents);
        List<VulnerabilityVertex> vulnerabilities = mergeVulnerabilities(fromComponents);
        BomComponentVertex mergedComponent = new BomComponentVertex(new ComponentVertex(mergeName), licenses, vulnerabilities);
        mergedComponent.setScaId(getUniqueOrDefault(fromComponents, ComponentVertex::getScaId, ""));
        mergedComponent.setVersions(mergeSets(fromComponents, ComponentVertex::getVersions));
        mergedComponent.setLastVersion(getUniqueOrDefault(fromComponents, ComponentVertex::getLastVersion, ""));
        mergedComponent.setAllVersions(getUniqueOrDefault(fromComponents,
                                                          ComponentVertex::getAllVersions,
                                                          new LinkedHashMap<>()));
        mergedComponent.setRepoType(getUniqueOrDefault(fromComponents, ComponentVertex::getRepoType, ""));
        mergedComponent.setRepository(getUniqueOrDefault(fromComponents, ComponentVertex::getRepository, ""));
        mergedComponent.setLanguages(mergeLists(fromComponents, ComponentVertex::getLanguages));
        mergedComponent.setTopics(mergeLists(fromComponents, ComponentVertex::getTopics));
        mergedComponent.setReferences(mergeLists(fromComponents, ComponentVertex::getReferences));
        mergedComponent.setCopyright(mergeCopyright(fromComponents));
        // Obsolescence is recomputed from the merged version data, since the merged versions may
        // differ from those of any single source.
        mergedComponent.setUpToDate(ObsolescenceComputer.compute(mergedComponent.getVersions(),
                                                                 mergedComponent.getLastVersion(),
                                                                 mergedComponent.getAllVersions()).name());
        return mergedComponent;
    }

    private BomComponentVertex createWithSelected(String mergeName,
                                                  List<ComponentVertex> fromComponents,
                                                  String selectedId) {
        // The selected id is decoded and compared with each loaded component; an id outside the
        // merge list throws IllegalArgumentException.
        ComponentVertex selectedComponent = fromComponents.stream()
                .filter(c -> c.getId().equals(decodeId(selectedId)))
                .findAny()
                .orElseThrow(IllegalArgumentException::new);
        // The casts hold because every component in the list was loaded through findByIdWithLV,
        // which yields BomComponentVertex objects here.
        BomComponentVertex mergedComponent = new BomComponentVertex(selectedComponent.copy(),
                                                                    ((BomComponentVertex) selectedComponent).getLicenses(),
                                                                    ((BomComponentVertex) selectedComponent).getVulnerabilities());
        // Only the name is overridden; every other field keeps the selected component's copied
        // value.
        mergedComponent.setName(mergeName);
        return mergedComponent;
    }

    private void updateComponent(String id, FullUpdateRequest request, boolean isLinkedComponent) {
        BomComponentVertex componentVertex = componentDao.findByIdWithLV(id)
                .orElseThrow(NoSuchElementException::new);
        BomVertex bomVertex = bomDao.findByComponent(componentVertex.getId())
                .orElseThrow(NoSuchElementException::new);
        // Determine if licenses have changed
        AtomicInteger licenseIndex = new AtomicInteger();
        AtomicInteger vulnerabilityIndex = new AtomicInteger();
        // Null request lists are treated as empty, so a request without licenses clears every
        // license link.
        List<String> reqLicenses = Objects.requireNonNullElse(request.getLicenses(), new ArrayList<>());
        boolean hasChangedLicenses = !componentVertex.getLicenses().stream()
                .map(LicenseVertex::getSpdxId)
                .collect(Collectors.toList())
                .equals(reqLicenses);
        if (hasChangedLicenses) {
            // Requested ids with no matching license are dropped without error.
            List<LicenseVertex> licenseVertices = reqLicenses.stream()
                    .map(licenseDao::findBySpdxId)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            componentVertex.setLicenses(licenseVertices);
            // The sort index is computed against all licenses of the component's BOM.
            licenseIndex.set(ComponentSortHandler.computeLicenseSortIndex(licenseVertices,
                                                                          licenseDao.findBomLicenses(bomVertex.getId())));
        }
        List<String> reqVulnerabilities = Objects.requireNonNullElse(request.getVulnerabilities(), new ArrayList<>());
        // Determine if vulnerabilities have changed
        boolean hasChangedVulnerabilities = !componentVertex.getVulnerabilities().stream()
                .map(VulnerabilityVertex::getVId)
                .collect(Collectors.toList())
                .equals(reqVulnerabilities);
        // Same rule as for licenses: ordered vulnerability ids are compared, and unknown requested
        // ids are dropped.
        if (hasChangedVulnerabilities) {
            List<VulnerabilityVertex> vulnerabilityVertices = reqVulnerabilities.stream()
                    .map(vulnerabilityDao::findByVId)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            componentVertex.setVulnerabilities(vulnerabilityVertices);
            vulnerabilityIndex.setRelease(ComponentSortHandler.computeVulnerabilitySortIndex(vulnerabilityVertices));
        }
        // Held across the transaction, the propagation to linked components and the KPI trigger.
        lock.lock();
        try {
            // Update component and possibly linked components if requested AND if component is from catalog
            componentDao.withTransaction(session -> {
                // Update and save component
                componentVertex.recordEdit();
                // The request category must be an exact DefaultCategory name, otherwise
                // IllegalArgumentException is thrown inside the transaction before any field is
                // replaced.
                updateCategory(componentVertex, request.getCategory(), session);
                // Replaces every editable field from the request, not only the fields that differ.
                updateComponent(componentVertex, request);
                if (hasChangedLicenses) {
                    componentVertex.setLicenseIndex(licenseIndex.get());
                    updateLicenses(componentVertex, session);
                    // Check if we need to update files' licenses too
                    if (BooleanUtils.isTrue(request.getUpdateFiles())) {
                        fileDao.findByComponent(componentVertex.getId(), session).forEach(f -> {
                            fileDao.unlinkAll(f, ELicense, session);
                            componentVertex.getLicenses().forEach(l -> fileDao.link(f, l, ELicense, session));
                        });
                    }
                }
                if (hasChangedVulnerabilities) {
                    componentVertex.setVulnerabilityIndex(vulnerabilityIndex.get());
                    updateVulnerabilities(componentVertex, session);
                }
                // Save component modifications
                updateAndSaveComponent(componentVertex, session, !isLinkedComponent && !bomVertex.isCatalog());
                if (componentVertex.isContentEdited()) {
                    updateBomStatus(bomVertex, session);
                }
            });
            // if it's the original component from the catalog
            if (bomVertex.isCatalog() && !isLinkedComponent) {
                // get all linked components and modify their fields
                List<ComponentVertex> linkedComponents = componentDao.findByLink(componentVertex.getId(),
                                                                                 VComponent,
                                                                                 EFrom);
                if (BooleanUtils.isTrue(request.getUpdateLinked())) {
                    // Each linked component gets the same request with isLinkedComponent true, so
                    // propagation stops after one level.
                    linkedComponents.forEach(c -> updateComponent(c.getId(), request, true));
                } else {
                    if (componentVertex.isContentEdited()) {
                        // Without updateLinked, an edit detaches each linked copy: it becomes
                        // LOCAL and loses its EFrom edge, saved outside the transaction.
                        linkedComponents.forEach(c -> {
                            c.setSource(BomSource.LOCAL.name());
                            componentDao.save(c);
                            componentDao.unlink(c, componentVertex, EFrom);
                        });
                    }
                }
            }
            // Recompute KPI
            if (hasChangedLicenses || hasChangedVulnerabilities || componentVertex.isContentEdited()) {
                kpiComputer.computeBasicKPIBackground(bomVertex);
            }
        } finally {
            lock.unlock();
        }
    }

    private void recomputeFileCountForComponent(ComponentVertex componentVertex) {
        // A count of zero leaves the stored count untouched; otherwise the count is set on a
        // freshly loaded copy, not on the vertex passed in.
        Long nbfiles = fileDao.countByComponent(componentVertex.getId());
        if (nbfiles > 0) {
            var reload = componentDao.findById(componentVertex.getId());
            if(reload.isPresent()) {
                reload.get().setCountFiles(nbfiles);
                componentDao.save(reload.get());
            }
        }

    }

    /**
     * Move files from one component to another.
     *
     * @param fileIds           files to move
     * @param originalComponent component to remove files from
     * @param destComponent     component to move files to
     * @param session           current database session
     * @param isNew             whether the destination component is new and has no files yet
     */
    private void internalMoveFiles(List<String> fileIds,
                                   ComponentVertex originalComponent,
                                   BomComponentVertex destComponent,
                                   ODatabaseSession session,
                                   boolean isNew) {
        // Each file is loaded with its licenses inside the session; an unknown id aborts the move
        // with NoSuchElementException.
        List<FileVertex> filesToMove = fileIds.stream()
                .map(f -> fileDao.findByIdWithLicense(decodeId(f), session)
                                               .orElseThrow(NoSuchElementException::new))
                .collect(Collectors.toList());
        // When isNew is false the query result is extended below, so findByComponent has to return
        // a mutable collection.
        Collection<FileVertex> destFiles = isNew
                                           ? new ArrayList<>()
                                           : fileDao.findByComponent(destComponent.getId(), session);
        // Add files to move
        destFiles.addAll(filesToMove);
        // Set component path
        String path = recomputePath(destFiles);
        destComponent.setPath(path);
        // Add files to component, set edited and save component
        destComponent.setContentEdited();
        addFiles(destComponent, filesToMove, session);
        List<LicenseVertex> fileLicenses = Stream.of(filesToMove.stream()
                                                            .map(FileVertex::getLicenses)
                                                            .flatMap(Collection::stream)
                                                            .collect(Collectors.toList()),
                                                    destComponent.getLicenses())
                       .flatMap(Collection::stream)
                       .filter(distinct(LicenseVertex::getSpdxId))
                       .collect(Collectors.toList());
        destComponent.setLicenses(fileLicenses);
        // Uses the stored file count. Example: a count of 3 with 3 files moved deletes the source,
        // and with 2 moved the source keeps one file and gets a path rebuilt from it.
        if (originalComponent.countFiles() - filesToMove.size() <= 0) {
            componentDao.delete(originalComponent, session);
        } else {
            Collection<FileVertex> originalFiles = fileDao.findByComponent(originalComponent.getId(), session);
            // removeAll relies on FileVertex equality to match the loaded files against the moved
            // ones.
            originalFiles.removeAll(filesToMove);
            path = recomputePath(originalFiles);
            originalComponent.setPath(path);
            componentDao.save(originalComponent, session);
            removeFiles(originalComponent, filesToMove, session);
        }
    }

    /**
     * The category edge is updated before the field is set, and the vertex is then saved in the
     * same session.
     */
    private void updateCategory(ComponentVertex vertex, String categoryReference, ODatabaseSession session) {
        String category = resolveCategory(categoryReference);
        componentDao.updateCategoryLink(vertex, category, session);
        vertex.setCategory(category);
        componentDao.save(vertex, session);
    }

    /**
     * Resolve the category name.
     *
     * @param categoryReference name of the category
     * @return the DefaultCategory name
     * @throws IllegalArgumentException if no categories match input reference
     */
    private String resolveCategory(String categoryReference) {
        // A blank reference and an unknown name both give IllegalArgumentException, since
        // DefaultCategory.valueOf is case-sensitive. Example: "SANDBOX" resolves, "sandbox"
        // throws.
        return Opt.ofBlankString(categoryReference)
                   .map(DefaultCategory::valueOf)
                   .map(DefaultCategory::name)
                   .orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Full replacement: the name is required, and every other null field becomes an empty string,
     * set, map or list; repoType is left as it is.
     */
    private void updateComponent(ComponentVertex vertex, FullUpdateRequest req) {
        Guards.notNull(req);
        vertex.setName(Guards.notBlank(req.getName(), Suppliers.illegalArgument("name is mandatory")));
        vertex.setDescription(Objects.requireNonNullElse(req.getDescription(), ""));
        vertex.setVersions(Objects.requireNonNullElse(req.getVersions(), new HashSet<>()));
        vertex.setLastVersion(Objects.requireNonNullElse(req.getLatestVersion(), ""));
        vertex.setAllVersions(Objects.requireNonNullElse(req.getAllVersions(),
                                                         new HashMap<>()));
        vertex.setRepository(Objects.requireNonNullElse(req.getRepository(), ""));
        vertex.setReferences(Objects.requireNonNullElse(req.getReferences(), new ArrayList<>()));
        vertex.setTopics(Objects.requireNonNullElse(req.getTopics(), new ArrayList<>()));
        vertex.setLanguages(Objects.requireNonNullElse(req.getLanguages(), new ArrayList<>()));
        vertex.setComments(Objects.requireNonNullElse(req.getComments(), ""));
        vertex.setCopyright(Objects.requireNonNullElse(req.getCopyright(), ""));
        vertex.setUpToDate(ObsolescenceComputer.compute(vertex.getVersions(),
                                                        vertex.getLastVersion(),
                                                        vertex.getAllVersions()).name());
    }

    private void updateLicenses(BomComponentVertex componentVertex,
                                ODatabaseSession session) {
        // All license edges are dropped before the in-memory list is linked again, so that list
        // alone decides the stored licenses.
        componentDao.unlinkAll(componentVertex, ELicense, session);
        componentVertex.getLicenses().forEach(l -> componentDao.addLicense(componentVertex, l, session));
        componentVertex.setContentEdited();
    }

    private void updateVulnerabilities(BomComponentVertex componentVertex,
                                       ODatabaseSession session) {
        // Same rebuild as updateLicenses, for vulnerability edges.
        componentDao.unlinkAll(componentVertex, EVulnerability, session);
        componentVertex.getVulnerabilities().forEach(v -> componentDao.addVulnerability(componentVertex, v, session));
        componentVertex.setContentEdited();
    }

    private void updateFiles(ComponentVertex componentVertex,
                             List<FileVertex> files,
                             ODatabaseSession session) {
        // The contains edges and the count are cleared first, so after addFiles the count equals
        // the number of files passed.
        componentDao.unlinkAll(componentVertex, EContains, session);
        componentVertex.setCountFiles(0L);
        addFiles(componentVertex, files, session);
    }

    private void addFiles(ComponentVertex componentVertex, List<FileVertex> files, ODatabaseSession session) {
        files.forEach(f -> componentDao.addFile(componentVertex, f, session));
        // The count is increased by the list size, not recounted from the database.
        componentVertex.setCountFiles(componentVertex.countFiles() + files.size());
        componentVertex.setContentEdited();
    }

    private void addSnippets(ComponentVertex componentVertex, List<SnippetVertex> snippets, ODatabaseSession session) {
        snippets.forEach(s -> componentDao.addSnippet(componentVertex, s, session));
        // The snippet count is increased by the list size, in the same way as the file count.
        componentVertex.setCountSnippets(componentVertex.countSnippets() + snippets.size());
        componentVertex.setContentEdited();
    }

    private void removeFiles(ComponentVertex componentVertex,
                             List<FileVertex> files,
                             ODatabaseSession session) {
        files.forEach(f -> componentDao.removeFile(componentVertex, f, session));
        // The count drops by the list size; with a stale stored count it can go wrong or below
        // zero.
        componentVertex.setCountFiles(componentVertex.countFiles() - files.size());
        componentVertex.setContentEdited();
    }

    private void updateAndSaveComponent(ComponentVertex componentVertex,
                                        ODatabaseSession session,
                                        boolean updateSource) {
        // The component is always saved; source and modified flag change only when it is edited
        // and updateSource is true.
        if (componentVertex.isContentEdited() && updateSource) {
            componentVertex.setSource(BomSource.LOCAL.name());
            componentVertex.setModified(true);
        }
        componentDao.save(componentVertex, session);
    }

    private void updateBomStatus(BomVertex bomVertex, ODatabaseSession session) {
        // The BOM is reloaded in the current session and stamped with the current time, instead of
        // saving the instance passed in.
        BomVertex bomToSave = bomDao.findById(bomVertex.getId(), session).orElseThrow(IllegalStateException::new);
        bomToSave.setUpdated(Instant.now());
        bomDao.save(bomToSave, session);
    }
}
