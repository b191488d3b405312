/*
 * Persists a scanned bill of materials into the graph store and deletes it again. writeBom first
 * checks its inputs without writing anything: it resolves the license policy and any existing
 * product and project, and requires a new version and a non-empty file tree. It then runs a fixed
 * chain of steps that create the BOM vertex, vulnerabilities, components with their licenses,
 * vulnerabilities, files and snippets, the folder tree and the snippet-to-file edges. These steps
 * share one BomWriterContext, whose caches let later steps reuse vertices made by earlier ones.
 * Deletion is two calls: preDeleteUnlinkBom detaches the BOM from its project, then deleteBom
 * removes its content and the BOM itself.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.exception.BomSaveException;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.Category;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.License;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.structure.Vulnerability;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.FullBomVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.handler.ComponentSortHandler;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.util.Fields;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityLevel;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityType;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.scar.server.vulnerability.handler.SeverityComputer;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class BomWriter {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(BomWriter.class);

    /**
     * Placeholder for product, project or version in the log prefix when the scanned BOM or that
     * value is null.
     */
    public static final String UNKNOWN = "unknown";

    private final BomDao bomDao;
    private final ComponentDao componentDao;
    private final FileDao fileDao;
    private final FolderDao folderDao;
    private final SnippetDao snippetDao;
    private final LicenseDao licenseDao;
    private final LicensePolicyDao licensePolicyDao;
    private final VulnerabilityDao vulnerabilityDao;
    private final ProductDao productDao;
    private final ProjectDao projectDao;
    private final CentralDao centralDao;
    private final KPIDao kpiDao;

    /**
     * Serializes the wizard configuration into the BOM's scanner configuration string.
     */
    private final ObjectMapper mapper;

    public BomWriter(BomDao bomDao, ComponentDao componentDao, FileDao fileDao, FolderDao folderDao, SnippetDao snippetDao,
                     LicenseDao licenseDao, LicensePolicyDao licensePolicyDao, VulnerabilityDao vulnerabilityDao,
                     ProductDao productDao, ProjectDao projectDao, CentralDao centralDao, KPIDao kpiDao, ObjectMapper mapper) {
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.fileDao = fileDao;
        this.folderDao = folderDao;
        this.snippetDao = snippetDao;
        this.licenseDao = licenseDao;
        this.licensePolicyDao = licensePolicyDao;
        this.vulnerabilityDao = vulnerabilityDao;
        this.productDao = productDao;
        this.projectDao = projectDao;
        this.centralDao = centralDao;
        this.kpiDao = kpiDao;
        this.mapper = mapper;
    }

    /**
     * Throws IllegalStateException when no policy can be found, IllegalArgumentException when the
     * version already exists for the project, and BomSaveException when the scan has no file
     * nodes. All three checks come before the first save, so a rejected scan leaves nothing in the
     * graph.
     */
    public BomVertex writeBom(@NotNull final BomWizardConfiguration configuration, @NotNull final Bom scanBom) {
        // A named policy wins; otherwise the central default is used, and if that is null the
        // whole write fails.
        final LicensePolicyVertex licensePolicy = licensePolicyDao.findByName(configuration.getLicensePolicy())
                .orElseGet(() -> Opt.ofNullable(centralDao.getDefaultPolicy())
                        .orElseThrow(Suppliers.illegalState("License Policy not found and no default policy")));

        final Optional<ProductVertex> existingProduct = productDao.findByName(configuration.getProduct());
        final Optional<ProjectVertex> existingProject = existingProduct
                .flatMap(p -> projectDao.findByProductAndName(p.getId(), configuration.getProject()));

        // Without an existing project, any version passes. Example: the project already holds
        // versions 1.0 and 1.1, and the configuration asks for 1.1; the filter yields false and
        // the call throws with product, project and version in the message.
        final String newVersion = Opt.of(configuration)
                .map(BomWizardConfiguration::getVersion)
                .filter(v -> existingProject.map(Vertex::getId)
                        .map(projectDao::findVersions)
                        .map(vs -> !vs.contains(v))
                        .orElse(true)
                )
                .orElseThrow(Suppliers.illegalArgument(String.format("Product (%s)/Project (%s)/version (%s) need to be unique",
                        configuration.getProduct(), configuration.getProject(), configuration.getVersion())));

        if (scanBom.getRootNode() == null || scanBom.getRootNode().getChildren().isEmpty()) {
            throw new BomSaveException("bom_not_saved", "No file node, unable to save bom");
        }

        final BomWriterContext context = new BomWriterContext(configuration, scanBom, existingProduct.orElse(null),
                existingProject.orElse(null), newVersion, licensePolicy);

        // The order matters. createBom sets savedBom, which component creation needs for its edges
        // and license index. Vulnerabilities are saved before components so component links find
        // full vertices by id. Components fill fileCache before the tree reuses those file
        // vertices, and snippets are attached last, once every file exists.
        configureProject(context);
        createBom(context);
        createVulnerabilities(context);
        createComponents(context);
        createTreeFolder(context);
        attachSnippetsToFiles(context);

        // The BOM was created unavailable and only becomes available after it is linked to the
        // project under its version, so readers do not see a half-written BOM as ready.
        bomDao.save(context.savedBom);
        projectDao.addBom(context.savedProject, context.savedBom, context.version);
        context.savedBom.setAvailable(true);
        bomDao.save(context.savedBom);

        logSaving(scanBom, "Finished SBOM creation");

        // The finish event is raised only once every step has succeeded; an exception on any step
        // skips it.
        notify(context, Event.finish(this.getClass()));

        return context.savedBom;
    }

    /**
     * Unlink the BOM vertex from the embedding project.
     *
     * @param bomVertex The BOM vertex to be unlinked
     */
    public void preDeleteUnlinkBom(FullBomVertex bomVertex) {
        logDeleting(bomVertex, "Unlinking BOM...");
        projectDao.unlink(bomVertex.getProject(), bomVertex, BOMClassDefinition.E.EVersion);
    }

    /**
     * Fully delete Bom object from graph
     *
     * @param bomVertex bom to delete
     */
    public void deleteBom(@NotNull final FullBomVertex bomVertex) {
        // Children go first: components with their files and snippets, then folders and their
        // files, then KPIs, and the BOM vertex last.
        final String bomId = bomVertex.getId();
        try {
            logDeleting(bomVertex, "Deleting Components and associated files / snippets...");
            componentDao.deleteFromBom(bomId);
            logDeleting(bomVertex, "Deleting Folders and associated Files...");
            folderDao.deleteFromBom(bomId);
            logDeleting(bomVertex, "Deleting KPIs...");
            kpiDao.deleteByBom(bomId);
            logDeleting(bomVertex, "Deleting SBOM...");
            bomDao.delete(bomVertex);
        } catch (Throwable t) {
            LOGGER.error("Failed to delete SBOM (but it has been unlinked from project)");
            throw Exceptions.wrap(t);
        }
    }

    /**
     * Progress events go through the configuration, which dispatches them to its BomWriterVisitor
     * listeners.
     */
    private void notify(final @NotNull BomWriterContext context, final Event<BomWriterEvents.BomWriterVisitor> event) {
        context.configuration.notify(event);
    }

    /**
     * Reuses the product and project found by writeBom. Otherwise it creates them from the names
     * in the scanned BOM, not from the configuration. A newly created project is always attached
     * to the resolved product, whether that product existed before or not.
     */
    private void configureProject(BomWriterContext context) {
        notify(context, BomWriterEvents.configureProject());
        final ProductVertex product = Opt.ofNullable(context.product)
                .orElseGet(() -> productDao.save(new ProductVertex(context.scannedBom.getProduct())));
        context.savedProject = Opt.ofNullable(context.project).map(ProjectVertex.class::cast)
                .orElseGet(() -> {
                    final ProjectVertex saved = projectDao.save(new ProjectVertex(context.scannedBom.getProject()));
                    productDao.addProject(product, saved);
                    return saved;
                });
    }

    /**
     * The timestamp comes from the scan's creation time in epoch milliseconds, and the
     * configuration is kept as its JSON form. After the first save, the license policy edge is
     * added to the saved BOM.
     */
    private void createBom(@NotNull final BomWriterContext context) {
        logSaving(context.scannedBom, "Saving BOM...");
        notify(context, BomWriterEvents.createBom());
        final BomVertex bom = new BomVertex();
        bom.setAvailable(false);
        bom.setCreated(Instant.ofEpochMilli(context.scannedBom.getCreationTimestamp()));
        Optional.of(context.configuration)
                .map(Functions.forwardThrowable(mapper::writeValueAsString))
                .ifPresent(bom::setScannerConfiguration);
        context.savedBom = bomDao.save(bom);
        bomDao.addPolicy(context.savedBom, context.licensePolicy);
    }

    /**
     * Null entries are skipped; each remaining vulnerability is saved as a full vertex without
     * checking for an existing one with the same id.
     */
    private void createVulnerabilities(@NotNull BomWriterContext context) {
        context.scannedBom.getVulnerabilities().stream()
                .filter(Objects::nonNull)
                .forEach(v -> vulnerabilityDao.save(toVertex(v)));
    }

    @NotNull
    private VulnerabilityVertex toVertex(@NotNull final Vulnerability vulnerability) {
        final VulnerabilityVertex vertex = new VulnerabilityVertex(vulnerability.getVId());
        vertex.setType(vulnerability.getVId().startsWith("CVE") ? VulnerabilityType.CVE.name() : VulnerabilityType.UNDEFINED.name());
        Fields.field(vulnerability.getDescription(), vertex::setDescription);
        Fields.field(vulnerability.getPublished(), ts -> vertex.setPublished(Instant.ofEpochMilli(ts)));
        Fields.field(vulnerability.getReferences(), vertex::setReferences);
        Fields.field(vulnerability.getCwes(), vertex::setCwes);
        Fields.field(vulnerability.getCvss2(), vertex::setVector2);
        Fields.field(vulnerability.getCvss3(), vertex::setVector3);
        Opt.ofBlankString(vulnerability.getScore2())
                .flatMap(s -> Opt.of(SeverityComputer.severityStringToMapConverter(s)))
                .ifPresent(vertex::setScores2);
        Opt.ofBlankString(vulnerability.getScore3())
                .flatMap(s -> Opt.of(SeverityComputer.severityStringToMapConverter(s)))
                .ifPresent(vertex::setScores3);
        vertex.setSeverity(VulnerabilityType.CVE.name().equals(vertex.getType())
                ? SeverityComputer.computeCVESeverity(vertex).name() : VulnerabilityLevel.UNKNOWN.name());
        return vertex;
    }

    private void createComponents(@NotNull final BomWriterContext context) {
        logSaving(context.scannedBom, "Saving BOM Components...");
        // The announced total counts every component, including the empty or unnamed ones skipped
        // below, so fewer createComponent events than this total may follow.
        final Long totalCount = context.scannedBom.getCategories().stream()
                .map(Category::getComponents)
                .mapToLong(List::size)
                .sum();
        notify(context, BomWriterEvents.createComponents(totalCount));
        context.scannedBom.getCategories().stream()
                .map(Category::getComponents)
                .flatMap(Collection::stream)
                .filter(Predicates.negate(Component::isEmpty))
                .filter(c -> StringUtils.isNotEmpty(c.getName()))
                .peek(c -> notify(context, BomWriterEvents.createComponent()))
                .map(c -> createComponent(c, context))
                .filter(Objects::nonNull)
                .forEach(c -> bomDao.addComponent(context.savedBom, c, c.getCategory()));
    }

    /**
     * The vertex is saved before its licenses, vulnerabilities, files and snippets are linked,
     * because those edges need the stored vertex. Empty file or snippet lists give a count of 0.
     */
    private ComponentVertex createComponent(@NotNull final Component component, @NotNull BomWriterContext context) {
        logSaving(context.scannedBom, "Creating Component '%s' ...", component.getName());
        ComponentVertex cv = new ComponentVertex(component.getName());
        cv.setScaId(component.getScaId());
        cv.setCategory(component.getCategory().getType().name());
        cv.setSource(component.getSource().name());
        cv.setPath(component.getPath());
        cv.setReferences(component.getReferences());
        cv.setVersions(component.getVersions());
        cv.setCountFiles(Opt.ofEmptyCollection(component.getFiles()).map(List::size).map(Integer::longValue).orElse(0L));
        cv.setCountSnippets(Opt.ofEmptyCollection(component.getSnippets()).map(List::size).map(Integer::longValue).orElse(0L));
        cv.setLastVersion(component.getLatestVersion());
        // Copied into a LinkedHashMap so the order of the scanned versions is kept.
        cv.setAllVersions(new LinkedHashMap<>(component.getAllVersions()));
        cv.setTopics(component.getTopics());
        cv.setLanguages(component.getLanguages());
        cv.setDescription(component.getDescription());
        cv.setRepoType(component.getRepositoryType());
        cv.setRepository(component.getRepository());
        cv.setComments(component.getComments());
        cv.setUpToDate(component.getUpToDate());
        cv.setCopyright(component.getCopyrights());
        cv = componentDao.save(cv);
        createComponentLicenses(component, cv, context);
        createComponentVulnerabilities(component, cv);
        createComponentFiles(component, cv, context);
        createComponentSnippets(component, cv, context);
        // A linked catalog id that matches no component throws IllegalStateException and aborts
        // the whole write.
        if (component.getLinkedComponentId() != null) {
            attachToCatalog(cv, component.getLinkedComponentId());
        }
        return cv;
    }

    private void createComponentLicenses(@NotNull final Component component, @NotNull final ComponentVertex componentVertex,
                                         @NotNull final BomWriterContext context) {
        final List<LicenseVertex> lvs = component.getLicenses().stream().map(License::getSpdxId)
                .map(spdxId -> context.licenseCache.computeIfAbsent(spdxId,
                        id -> licenseDao.findBySpdxId(id)
                                .orElseGet(() -> licenseDao.save(new LicenseVertex(id)))))
                .peek(lv -> componentDao.addLicense(componentVertex, lv))
                .collect(Collectors.toList());
        // The sort index weighs this component's licenses against the licenses already attached to
        // the saved BOM, and the vertex is saved again to store it.
        componentVertex.setLicenseIndex(ComponentSortHandler.computeLicenseSortIndex(lvs, licenseDao.findBomLicenses(context.savedBom.getId())));
        componentDao.save(componentVertex);
    }

    private void createComponentVulnerabilities(@NotNull final Component component, @NotNull final ComponentVertex componentVertex) {
        // Vulnerabilities already saved by createVulnerabilities are found by id; unknown ids get
        // a bare vertex holding only the id.
        final List<VulnerabilityVertex> vvs = component.getVulnerabilities().stream().filter(Objects::nonNull).map(Vulnerability::getVId)
                .map(id -> vulnerabilityDao.findByVId(id).orElseGet(() -> vulnerabilityDao.save(new VulnerabilityVertex(id))))
                .peek(vv -> componentDao.addVulnerability(componentVertex, vv))
                .collect(Collectors.toList());
        componentVertex.setVulnerabilityIndex(ComponentSortHandler.computeVulnerabilitySortIndex(vvs));
        componentDao.save(componentVertex);
    }

    /**
     * Each file becomes a vertex with a path relative to its component. It is linked to the
     * component and to its licenses, then cached by its file node UUID.
     */
    private void createComponentFiles(@NotNull final Component component, final ComponentVertex componentVertex,
                                      BomWriterContext context) {
        component.getFiles().forEach(file -> {
            // A file element without a file node throws IllegalStateException and aborts the
            // write.
            final FileNode fileNode = Guards.notNull(file.getFileNode(), Suppliers.illegalState("Invalid FileNode for FileElement"));
            final FileVertex vertex = new FileVertex(fileNode.getName());
            // For CycloneDX sources, the source path plus component path is first replaced by a
            // slash. The file name text is then removed so that only the directory remains. A null
            // node path falls back to the bare name.
            final String path = Opt.ofNullable(fileNode.getPath()).map(p -> {
                p = BomWizardConfiguration.SourceType.CYCLONE_DX.equals(context.configuration.getSourceType())
                        ? p.replace(context.configuration.getSourcePath() + component.getPath(), "/")
                        : p;
                return p.replace(vertex.getName(), "");
            }).orElse(vertex.getName());
            // strip the component path prefix from the file path
            vertex.setPath(Optional.of(component).map(Component::getPath)
                    .filter(Predicates.negate(value -> "/".equals(value)))
                    .filter(path::startsWith)
                    .map(cp -> path.substring(cp.length()))
                    .map(p -> p.startsWith("/") ? p : "/".concat(p))
                    .orElse(path)
            );
            Fields.field(file.getSha256(), vertex::setSha256);
            Fields.field(file.getSha1(), vertex::setSha1);
            Fields.field(file.getMd5(), vertex::setMd5);
            Fields.field(file.getCopyrights(), vertex::setCopyright);
            Fields.field(file.getSize(), vertex::setSize);
            Fields.field(file.getScaVersion(), vertex::setVersion);
            final FileVertex saved = fileDao.save(vertex);
            file.getLicenses().stream().map(License::getSpdxId)
                    .map(spdxId -> context.licenseCache.computeIfAbsent(spdxId,
                            id -> licenseDao.findBySpdxId(id)
                                    .orElseGet(() -> licenseDao.save(new LicenseVertex(id)))))
                    .forEach(l -> fileDao.addLicense(saved, l));
            componentDao.addFile(componentVertex, saved);
            // Caching by node UUID lets saveNode place this same vertex in the folder tree instead
            // of creating a second one, and lets attachSnippetsToFiles find it.
            context.fileCache.put(file.getFileNode().getUUID(), saved);
        });
    }

    private void createComponentSnippets(@NotNull final Component component, final ComponentVertex componentVertex,
                                         BomWriterContext context) {
        // Only the name, project id and version are stored here; the edge to the source file waits
        // until attachSnippetsToFiles, when all files exist.
        component.getSnippets().forEach(snippet -> {
            final SnippetVertex vertex = new SnippetVertex(snippet.getName());
            Fields.field(snippet.getScaProject(), vertex::setScaId);
            Fields.field(snippet.getScaVersion(), vertex::setVersion);
            final SnippetVertex saved = snippetDao.save(vertex);
            componentDao.addSnippet(componentVertex, saved);
            context.snippetCache.put(snippet, saved);
        });
    }

    private void attachSnippetsToFiles(@NotNull BomWriterContext context) {
        // Snippets without a source file stay attached only to their component. A source file
        // whose UUID is not in fileCache throws IllegalStateException. Because this runs after the
        // tree is built, files created only by saveNode are in the cache too.
        context.snippetCache.forEach((snippet, vertex) -> {
            if (snippet.getFromFile() != null) {
                final FileVertex file = Opt.ofNullable(snippet.getFromFile().getUUID())
                        .map(context.fileCache::get)
                        .orElseThrow(Suppliers.illegalState("Invalid FileNode for Snippet"));
                fileDao.addSnippet(file, vertex);
            }
        });
    }

    /**
     * A new / folder is attached to the BOM. The scanned root node itself is not saved; only its
     * children are placed under this folder.
     */
    private void createTreeFolder(@NotNull final BomWriterContext context) {
        logSaving(context.scannedBom, "Saving BOM folder tree...");
        notify(context, BomWriterEvents.createTree(context.scannedBom.getNumberOfFiles()));
        final FolderVertex root = folderDao.save(new FolderVertex("/"));
        bomDao.addRoot(context.savedBom, root);
        context.scannedBom.getRootNode().getChildren().forEach(n -> saveNode(n, root, context));
    }

    /**
     * Recurses through the scanned tree and raises one createNode event per node. Every folder
     * gets a new vertex. A file reuses the vertex cached by createComponentFiles; otherwise a bare
     * vertex holding only its name is created and cached.
     */
    private void saveNode(@NotNull FileNode node, FolderVertex parent, BomWriterContext context) {
        notify(context, BomWriterEvents.createNode());
        if (FileNode.FileNodeType.FOLDER.equals(node.getType())) {
            final FolderVertex folder = folderDao.save(new FolderVertex(node.getName()));
            folderDao.addChild(parent, folder);
            node.getChildren().forEach(n -> saveNode(n, folder, context));
        } else {
            final FileVertex file = context.fileCache.computeIfAbsent(node.getUUID(), u -> fileDao.save(new FileVertex(node.getName())));
            folderDao.addChild(parent, file);
        }
    }

    private void attachToCatalog(final ComponentVertex componentVertex, final String catalogComponentId) {
        final ComponentVertex catalogComponent = componentDao.findById(catalogComponentId)
                .orElseThrow(Suppliers.illegalState("Catalog Component not found"));
        componentDao.link(componentVertex, catalogComponent, BOMClassDefinition.E.EFrom);
    }

    ///region Logger related methods

    private void logSaving(Bom bom, String format, Object... objects) {
        // Tolerates a null BOM or null fields by using UNKNOWN for each missing part.
        final Optional<Bom> opt = Opt.ofNullable(bom);
        log("Saving",
                opt.map(Bom::getProduct).orElse(UNKNOWN),
                opt.map(Bom::getProject).orElse(UNKNOWN),
                opt.map(Bom::getVersion).orElse(UNKNOWN),
                format, objects);
    }

    /**
     * Unlike logSaving, this needs the product, project and version of the full BOM to be loaded.
     * The version name is read from its name property.
     */
    private void logDeleting(@NotNull FullBomVertex bomVertex, String format, Object... objects) {
        log("Deleting",
                bomVertex.getProduct().getName(),
                bomVertex.getProject().getName(),
                bomVertex.getVersion().getProperty("name"),
                format, objects);
    }

    private void log(String action, String product, String project, String version,
                     String format, Object... objects) {
        // The first format argument is product:project:version. Example: product P, project Q,
        // version 1 and the format Creating Component '%s' with argument zlib log [Saving][BOM
        // P:Q:1] Creating Component 'zlib'. A null format logs only the prefix.
        final String stdFormat = "[" + action + "][BOM %s] ";
        LOGGER.info(String.format(Opt.ofNullable(format).map(stdFormat::concat).orElse(stdFormat),
                Stream.concat(
                        Stream.of(String.join(":", product, project, version)),
                        Optional.ofNullable(objects).stream().flatMap(Stream::of)
                ).toArray(Object[]::new)));
    }

    ///endregion

    private static class BomWriterContext {

        final BomWizardConfiguration configuration;
        final Bom scannedBom;
        final ProductVertex product;
        final ProjectVertex project;
        final String version;
        final LicensePolicyVertex licensePolicy;

        final Map<String, LicenseVertex> licenseCache = new HashMap<>();
        /**
         * Keyed by file node UUID. Filled by createComponentFiles and saveNode, and read by
         * attachSnippetsToFiles.
         */
        final Map<UUID, FileVertex> fileCache = new HashMap<>();
        /**
         * Filled by createComponentSnippets and read by attachSnippetsToFiles to add the
         * snippet-to-file edges.
         */
        final Map<Snippet, SnippetVertex> snippetCache = new HashMap<>();

        /**
         * Set by configureProject, then used to link the finished BOM to the project.
         */
        ProjectVertex savedProject;
        /**
         * Set by createBom; every later step adds its edges to this vertex.
         */
        BomVertex savedBom;

        private BomWriterContext(BomWizardConfiguration configuration, Bom scannedBom, ProductVertex product,
                                 ProjectVertex project, String version, LicensePolicyVertex licensePolicy) {
            this.configuration = configuration;
            this.scannedBom = scannedBom;
            this.product = product;
            this.project = project;
            this.version = version;
            this.licensePolicy = licensePolicy;
        }

    }

}
