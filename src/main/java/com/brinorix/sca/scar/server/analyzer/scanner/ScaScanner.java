/*
 * Sorts the files still in the undefined "Not Scanned" component into open-source components, then
 * fills those components with project data, licenses, versions and vulnerabilities. scan runs the
 * phases in order: fingerprint lookups in chunks of 20 files, turning snippets into components,
 * one detail lookup per SCA component, then one lookup per distinct vulnerability ID, each phase
 * handed to the executor as separate tasks. Those tasks all change the shared Bom, so file moves
 * and component creation are guarded by one static lock. Progress events give the fingerprint
 * phase a 0.6 weight and the component phase a 0.4 weight.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.License;
import com.brinorix.sca.scar.server.analyzer.structure.Vulnerability;
import com.brinorix.sca.scar.server.analyzer.tools.FileParsingTool;
import com.brinorix.sca.scar.server.analyzer.tools.ScaFilters;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.risk.ObsolescenceComputer;
import com.brinorix.sca.scar.server.sam.domain.data.ScaFingerprint;
import com.brinorix.sca.scar.server.sam.domain.data.ScaHref;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProject;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProjectVersion;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProjectVersionList;
import com.brinorix.sca.scar.server.sam.domain.data.ScaVulnerability;
import com.brinorix.sca.scar.server.sam.requester.DataApiRequester;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.java.Asyncs;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Class permitting to perform the scanner operations in which the current
 * structure of BOM can be modified (operations on components, fileElements,
 * snippets).
 */
public class ScaScanner extends Scanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(ScaScanner.class);
    /**
     * Static, so it is shared by every ScaScanner instance and serializes BOM changes made by
     * tasks from different scans as well as from the same scan.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Files per fingerprint request: 45 files get indices 0 to 44, and index / 20 gives groups 0,
     * 1 and 2 of 20, 20 and 5 files.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * The two ratios add up to 1, so a finished fingerprint phase reports about 60 progress units
     * and a finished component phase about 40.
     */
    private static final double MONITOR_FILE_RATIO = 0.6;
    private static final double MONITOR_COMP_RATIO = 0.4;

    private final Executor executor;
    private final Bom currentBom;
    private final DataApiRequester dataAPI;
    private final ScaScanOptions.ScaLevelType scanLevel;
    private final AnalyzerBomFetcher dbFetcher;

    /**
     * Stay at -1 until scan sets them before it starts any task; the progress formulas divide by
     * these totals.
     */
    private double monitor_totalFiles = -1;
    private double monitor_totalComps = -1;

    /**
     * Constructor of this object.
     *
     * @param executor       The executor used to launch tasks
     * @param requester      The DataAPI requester
     * @param currentBom     The current Bill of Materials
     * @param configuration  The configuration object
     * @param fetcher        The fetcher used to get object in the database
     */
    public ScaScanner(Executor executor, DataApiRequester requester, Bom currentBom,
                      BomWizardConfiguration configuration, AnalyzerBomFetcher fetcher) {
        super(configuration.getScaOptions(), configuration);
        // Options taken from the configuration are cast to ScaScanOptions; when there are none,
        // the level defaults to FULL_DETECT.
        this.scanLevel = (this.getScanOptions() != null)
                ? ((ScaScanOptions) this.getScanOptions()).getScaLevel()
                : ScaScanOptions.ScaLevelType.FULL_DETECT;
        this.executor = executor;
        this.currentBom = currentBom;
        this.dataAPI = requester;
        this.dbFetcher = fetcher;
    }

    public void scan() {
        configuration.notify(BomCreatorEvents.scan(this));
        info("Start SCA scanner");
        // Prefill monitor information
        monitor_totalFiles = currentBom.getCategory(DefaultCategory.UNDEFINED)
                .getComponent("Not Scanned", BomSource.LOCAL).getFiles().size();

        // Prepare Not Found component
        Component notFoundComponent = new Component();
        // The component has to exist before the fingerprint tasks run, because
        // manageNotFoundFingerprint looks it up by the name "Not Found".
        notFoundComponent.setName("Not Found");
        notFoundComponent.setSource(BomSource.SCA);
        currentBom.getCategory(DefaultCategory.UNDEFINED).addComponent(notFoundComponent);

        // Fingerprint search
        if (!configuration.isOnlyPackage()) {
            // The counter numbers the files in stream order so that groupingBy can split them into
            // chunks; the order of the chunks does not matter, since each one is handled on its
            // own.
            AtomicInteger counter = new AtomicInteger();
            Collection<List<FileElement>> filesToAsk = currentBom.getCategory(DefaultCategory.UNDEFINED)
                    .getComponent("Not Scanned", BomSource.LOCAL).getFiles().stream()
                    .collect(Collectors.groupingBy(e -> counter.getAndIncrement() / CHUNK_SIZE))
                    .values();
            // Each chunk becomes its own task on the executor, and scan passes the whole batch of
            // tasks to Asyncs.waiting.
            Asyncs.waiting(filesToAsk.stream()
                    .map(files -> CompletableFuture.runAsync(() -> searchFingerprints(files), executor)));
        }

        // Manage snippet to components
        new ArrayList<>(
                currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL)
                        .getSnippets())
                .forEach(snippet -> {
                    // At OS_DETECT every snippet goes into the one "Found in SCA" component with
                    // no SCA project; otherwise the snippet's name and project choose the
                    // component. The snippet list is copied first, so move can change the
                    // component's snippets without disturbing the loop.
                    Component newComponent = currentBom.getCategory(DefaultCategory.OPENSOURCE).getOrCreateComponent(
                            scanLevel.equals(ScaScanOptions.ScaLevelType.OS_DETECT) ? "Found in SCA" : snippet.getName(),
                            scanLevel.equals(ScaScanOptions.ScaLevelType.OS_DETECT) ? null : snippet.getScaProject(),
                            BomSource.SCA, true
                    );
                    // Sets the SCA source again, in case getOrCreateComponent returned an existing
                    // component that had another source.
                    newComponent.setSource(BomSource.SCA);
                    snippet.move(newComponent);

                    // A snippet without a version adds no version to its component.
                    if (snippet.getScaVersion() != null) {
                        newComponent.addVersion(snippet.getScaVersion());
                    }
                });

        // Get Open Source Components
        List<Component> osComponents = currentBom.getCategory(DefaultCategory.OPENSOURCE).getComponents().stream()
                .filter(c -> c.getSource().equals(BomSource.SCA))
                .collect(Collectors.toList());
        // With 8 components, each finished searchComponent adds 100 / 8 * 0.4 = 5 progress units.
        monitor_totalComps = osComponents.size();

        // Get all details with SAM
        Asyncs.waiting(osComponents.stream()
                .map(osComponent -> CompletableFuture.runAsync(() -> searchComponent(osComponent), executor)));

        // Get vulnerabilities details
        List<String> distinctVulnerabilities = currentBom.getCategory(DefaultCategory.OPENSOURCE).getComponents().stream()
                .map(Component::getVulnerabilities)
                .flatMap(Collection::stream)
                .map(Vulnerability::getVId)
                .distinct()
                .collect(Collectors.toList());
        // Each distinct ID gets its own task; searchVulnerability adds the details to the BOM, not
        // to the components.
        Asyncs.waiting(distinctVulnerabilities.stream()
                .map(vulnerability -> CompletableFuture.runAsync(() -> searchVulnerability(vulnerability), executor)));

        // Move components without files that fell back to local back to the undefined category
        osComponents.stream()
                .filter(c -> c.getSource().equals(BomSource.LOCAL) && c.getFiles().isEmpty())
                .forEach(c -> c.move(currentBom.getCategory(DefaultCategory.UNDEFINED)));

        // Counts only the components that still have the SCA source and sit in the OPENSOURCE
        // category after all the moves above.
        info("Found %d components open source",
                currentBom.getComponentsFromSource(BomSource.SCA).stream()
                        .filter(c -> c.getCategory().getType().equals(DefaultCategory.OPENSOURCE))
                        .count()
        );
        info("End SCA scanner");
    }

    /**
     * Runs under the shared lock. The three filters short-circuit, and the first one that matches
     * moves every file of the component into the shared "Found in SCA" component, which can leave
     * the component empty. The file list is copied because each move changes it.
     */
    public void filterCommonComponent(Component component, ScaProject projectData) {
        lock.lock();
        try {
            if (ScaFilters.filterGitStars(component, projectData)
                    || ScaFilters.filterOneFile(component, projectData)
                    || ScaFilters.filterCommonPaths(component, projectData)) {

                Component scaFound = currentBom.getCategory(DefaultCategory.OPENSOURCE).getOrCreateComponent(
                        "Found in SCA", null, BomSource.SCA, true
                );
                scaFound.setSource(BomSource.SCA);
                new ArrayList<>(component.getFiles()).forEach(f -> f.move(scaFound));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the scanner class name and the product, project and version of the BOM in front of the
     * message.
     */
    private void info(String format, Object... objects) {
        log(LOGGER, ScaScanner.class, currentBom, format, objects);
    }

    // Fingerprint and Component managing management

    private void searchFingerprints(List<FileElement> files) {
        // When the result is null, the whole chunk stays in "Not Scanned", but progress is still
        // reported for it.
        List<ScaFingerprint> fingerprints = dataAPI.getFingerprints(files);
        if (fingerprints != null) {
            // Matched files are moved out first, so only the files still in "Not Scanned"
            // afterwards go to "Not Found".
            fingerprints.forEach(f -> manageFoundFingerprint(files, f));
            manageNotFoundFingerprint(files);
        }
        // A chunk of 20 out of 45 files adds 20 * 100 / 45 * 0.6 ≈ 26.7 progress units.
        configuration.notify(BomCreatorEvents
                .read(this, (files.size() * 100.0) / monitor_totalFiles * MONITOR_FILE_RATIO));
    }

    private void searchComponent(Component osComponent) {
        // Filter version by path and revert to latest if exist
        Map<String, Set<String>> pathVersions = filterVersionsByPath(osComponent);

        try {
            ScaProject result = dataAPI.getComponent(osComponent);
            if (result != null) {
                if (result.getHref() != null) {
                    ScaProjectVersionList versionList;
                    // Follows the paginated version list, starting with the full-versions link and
                    // moving to each page's next link until there is no next link. versionList is
                    // always set in the loop body before the update step reads it.
                    for (
                            String next = result.getHref().getVersionsFull();
                            next != null;
                            next = Optional.ofNullable(versionList.getHref())
                                    .map(ScaHref::getNext)
                                    .orElse(null)
                    ) {
                        versionList = dataAPI.getComponentVersions(next);
                        result.addVersions(versionList.getVersions());
                    }
                }

                // Only COMMON_DETECT applies the common-component filters, and they may move every
                // file out of this component.
                if (scanLevel.equals(ScaScanOptions.ScaLevelType.COMMON_DETECT)) {
                    filterCommonComponent(osComponent, result);
                }

                // An emptied component gets no project data.
                if (!osComponent.isEmpty()) {
                    manageScaComponent(osComponent, pathVersions, result);
                }
            } else {
                // With no project found, the component is turned back to LOCAL and loses its SCA
                // ID, and each of its known versions is recorded with the current time as its
                // release date.
                osComponent.setSource(BomSource.LOCAL);
                osComponent.setScaId(null);
                if (!osComponent.getVersions().isEmpty()) {
                    osComponent.getVersions().forEach(v ->
                            osComponent.addToAllVersions(v, Instant.now().toEpochMilli())
                    );
                }
            }
        } catch (Exception e) {
            // On any failure the component is turned back to LOCAL, but its SCA ID and versions
            // are left as they are.
            LOGGER.warn("failed to fetch component details", e);
            osComponent.setSource(BomSource.LOCAL);
        }
        // Progress is reported whether or not the lookup succeeded.
        configuration.notify(BomCreatorEvents.read(this, (100.0 / monitor_totalComps) * MONITOR_COMP_RATIO));
    }

    private void searchVulnerability(String vulnerability) {
        // The data API is asked only for IDs the database does not already know. A failed or empty
        // API answer adds nothing and is only logged.
        Optional<VulnerabilityVertex> dbVulnerability = dbFetcher.getVulnerability(vulnerability);
        if (dbVulnerability.isEmpty()) {
            try {
                ScaVulnerability result = dataAPI.getVulnerability(vulnerability);
                if (result != null) {
                    Vulnerability newVulnerability = Vulnerability.builder()
                            .vId(result.getName())
                            .description(result.getDescription())
                            .published(result.getPublished())
                            .references(result.getReferences())
                            .cwes(result.getCwes())
                            .cvss2(result.getCvss2())
                            .cvss3(result.getCvss3())
                            .score2(result.getScore2())
                            .score3(result.getScore3())
                            .build();
                    currentBom.addVulnerability(newVulnerability);
                }
            } catch (Exception e) {
                LOGGER.warn("failed to fetch vulnerability details", e);
            }
        }
    }

    // Utility Management

    private void manageFoundFingerprint(List<FileElement> files, ScaFingerprint fingerprint) {
        try {
            // The lock covers the lookup, the component creation and the move, because tasks for
            // other chunks use the same BOM.
            lock.lock();
            // Finds the chunk file with the same SHA-256; if none matches, a RuntimeException is
            // thrown, which also stops the loop over the remaining fingerprints of that chunk.
            FileElement currentFile = files.stream()
                    .filter(f -> f.getSha256().equals(fingerprint.getSha256()))
                    .findAny()
                    .orElseThrow(RuntimeException::new);
            currentFile.setProjectName(fingerprint.getStandardizedProjectName());
            currentFile.setScaProject(fingerprint.getProject().getName());
            // A missing version becomes "", which useLicenseAtVersionLevel treats the same as
            // having no version.
            currentFile.setScaVersion(fingerprint.getProject().getVersion() != null
                    ? fingerprint.getProject().getVersion()
                    : "");

            // The component is chosen the same way as for snippets: "Found in SCA" at OS_DETECT,
            // otherwise one per project.
            Component newComponent = currentBom.getCategory(DefaultCategory.OPENSOURCE).getOrCreateComponent(
                    scanLevel.equals(ScaScanOptions.ScaLevelType.OS_DETECT) ? "Found in SCA" : currentFile.getProjectName(),
                    scanLevel.equals(ScaScanOptions.ScaLevelType.OS_DETECT) ? null : currentFile.getScaProject(),
                    BomSource.SCA, true
            );
            newComponent.setSource(BomSource.SCA);
            // The component still has no files just before its first file moves in, so this logs
            // once, when it is first filled.
            if (newComponent.getFiles().isEmpty()) {
                info("Found new component %s", newComponent.getName());
            }
            currentFile.move(newComponent);
        } finally {
            lock.unlock();
        }
    }

    private void manageNotFoundFingerprint(List<FileElement> files) {
        try {
            lock.lock();
            // The component is looked up by name with a null source; it is the one scan added at
            // the start.
            Component notFoundComponent = currentBom.getCategory(DefaultCategory.UNDEFINED)
                    .getComponent("Not Found", null);
            notFoundComponent.setSource(BomSource.LOCAL);
            // Files that fingerprints matched already belong to another component, so this filter
            // moves only the ones left over.
            files.stream()
                    .filter(f -> f.getComponent().getName().equals("Not Scanned"))
                    .forEach(f -> f.move(notFoundComponent));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Groups versions by install path. Files are first grouped by version, each group reduced to
     * the common directory of its files' parents, then inverted into path to versions and sorted
     * by path. Example: 1.0 in /a/lib/x and /a/lib/y gives /a/lib/; 2.0 only in /b/z gives /b/.
     * Nested paths are then merged under the shorter one, so /a/ {1.0} and /a/lib/ {2.0} become
     * /a/ {1.0, 2.0}. The LinkedHashMap keeps the sorted order, and manageScaComponent relies on
     * that order.
     */
    private Map<String, Set<String>> filterVersionsByPath(Component component) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        component.getFiles().stream()
                .collect(Collectors.groupingBy(
                        FileElement::getScaVersion,
                        Collectors.mapping(
                                f -> f.getFileNode().getParent().getPath(),
                                Collectors.collectingAndThen(
                                        Collectors.toSet(),
                                        this::findMinimalPath
                                )
                        )
                ))
                .entrySet().stream()
                .collect(Collectors.groupingBy(
                        Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toSet())
                ))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(e -> {
                    // Two paths are related when either one is a prefix of the other.
                    Optional<String> keyMatch = result.keySet().stream()
                            .filter(r -> e.getKey().startsWith(r) || r.startsWith(e.getKey()))
                            .findAny();
                    if (keyMatch.isPresent()) {
                        // The existing key is shorter or equal, so it takes in the new versions.
                        if (keyMatch.get().length() <= e.getKey().length()) {
                            result.get(keyMatch.get()).addAll(e.getValue());
                        } else {
                            // The new key is shorter: it replaces the existing key and takes over
                            // that key's versions.
                            result.put(e.getKey(), e.getValue());
                            result.get(e.getKey()).addAll(result.remove(keyMatch.get()));
                        }
                    } else {
                        result.put(e.getKey(), e.getValue());
                    }
                });
        return result;
    }

    /**
     * The first path group keeps the given component; each further group becomes a new component
     * with the same name and source in the same category. The enrichment that follows then runs
     * for all of them.
     */
    private void manageScaComponent(Component component, Map<String, Set<String>> pathVersions, ScaProject projectData) {
        List<Component> components = new ArrayList<>();
        components.add(component);
        if (!pathVersions.isEmpty()) {
            // The first entry, the one with the lowest path in sort order, sets the versions of
            // the original component.
            component.setVersions(pathVersions.entrySet().stream()
                    .findFirst()
                    .orElseThrow(RuntimeException::new)
                    .getValue());
            // If file hold different version we are creating new component
            if (pathVersions.size() > 1) {
                // The first group is skipped because it stays with the original component; each
                // other group takes the files whose path starts with its key.
                pathVersions.entrySet().stream()
                        .skip(1)
                        .forEach(pv -> {
                            Component newComponent = new Component();
                            newComponent.setName(component.getName());
                            newComponent.setSource(component.getSource());
                            newComponent.setVersions(pv.getValue());
                            // Adding a component and moving files changes shared BOM structures,
                            // so both run under the lock.
                            lock.lock();
                            try {
                                component.getCategory().addComponent(newComponent);
                                component.getFiles().stream()
                                        .filter(f -> f.getFileNode().getPath().startsWith(pv.getKey()))
                                        .collect(Collectors.toList())
                                        .forEach(f -> f.move(newComponent));
                            } finally {
                                lock.unlock();
                            }
                            components.add(newComponent);
                        });
            }
        }
        // Revert to latest version if they are different from archive and fingerprint
        components.stream()
                .filter(c -> c.getVersions().size() > 1)
                .forEach(c -> {
                    // Keeps the known version with the latest release date: {1.0 at 100, 1.2 at
                    // 200} becomes {1.2}. If none of the versions is known to the project, a
                    // RuntimeException is thrown.
                    String version = projectData.getVersions().stream()
                            .filter(v -> c.getVersions().contains(v.getName()))
                            .max(Comparator.comparingLong(ScaProjectVersion::getReleaseDate))
                            .orElseThrow(RuntimeException::new)
                            .getName();
                    c.getVersions().clear();
                    c.getVersions().add(version);
                });
        components.forEach(c -> {
            // By this point there is at most one version left unless none was known; null means no
            // version, which skips the lookups by version below.
            String currentVersion = c.getVersions().stream()
                    .findFirst()
                    .orElse(null);
            // Licenses come from the matching version when there is one; otherwise, or if no
            // version has licenses, the licenses of the whole project are used.
            if (useLicenseAtVersionLevel(c, projectData)) {
                projectData.getVersions().stream()
                        .filter(v -> v.getName().equals(currentVersion))
                        .findFirst()
                        .map(ScaProjectVersion::getLicenses)
                        .ifPresent(s -> s.forEach(license -> c.addLicense(new License(license))));
            } else {
                Opt.ofNullable(projectData.getLicenses())
                        .ifPresent(s -> s.forEach(license -> c.addLicense(new License(license))));
            }
            c.addReference(projectData.getUrl());
            if (projectData.getHomepage() != null) {
                c.addReference(projectData.getHomepage());
            }
            // Runs after the licenses are added, so every file gets all of its component's
            // licenses.
            c.getFiles().forEach(f -> c.getLicenses().forEach(f::addLicense)); // Cascade license to files
            // The component path is the deepest common directory of all its files, for example
            // /a/lib/x/f and /a/lib/y/g give /a/lib/.
            c.setPath(
                    findMinimalPath(c.getFiles().stream()
                            .map(FileElement::getFileNode)
                            .map(FileNode::getPath)
                            .collect(Collectors.toSet())
                    )
            );
            // Only the vulnerability ID is stored here; scan later fetches the details once for
            // each distinct ID.
            if (currentVersion != null) {
                projectData.getVersions().stream()
                        .filter(v -> v.getName().equals(currentVersion))
                        .findFirst()
                        .map(ScaProjectVersion::getVulnerabilities)
                        .ifPresent(s -> s.forEach(vul -> c.addVulnerability(Vulnerability.builder().vId(vul).build())));
            }
            if (currentVersion != null) {
                projectData.getVersions().stream()
                        .filter(v -> v.getName().equals(currentVersion))
                        .findFirst()
                        .map(ScaProjectVersion::getCopyrights)
                        .map(FileParsingTool::cleanCopyright)
                        .ifPresent(c::setCopyrights);
            }
            c.setScaId(projectData.getName());
            c.setDescription(projectData.getDescription());
            c.setRepositoryType(projectData.getRepositoryType());
            c.setRepository(projectData.getRepository());
            Opt.ofNullable(projectData.getTopics())
                    .ifPresent(d -> d.forEach(c::addTopic));
            Opt.ofNullable(projectData.getLanguages())
                    .ifPresent(l -> l.forEach(c::addLanguage));
            // The latest version is the one with the highest release date among the project's
            // versions.
            projectData.getVersions().forEach(v -> c.addToAllVersions(v.getName(), v.getReleaseDate()));
            c.getAllVersions().entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .ifPresent(v -> c.setLatestVersion(v.getKey()));
            // Versions the project does not know are given the current time; they are added after
            // the latest version was chosen, so they cannot become the latest.
            c.getVersions().forEach(v -> {
                if (!c.getAllVersions().containsKey(v)) {
                    c.addToAllVersions(v, Instant.now().toEpochMilli());
                }
            });
            // Stores the obsolescence result as the name of the enum constant.
            c.setUpToDate(
                    ObsolescenceComputer
                            .compute(c.getVersions(), c.getLatestVersion(), c.getAllVersions())
                            .name()
            );
        });
    }

    private boolean useLicenseAtVersionLevel(Component component, ScaProject project) {
        // An empty version set, or one that holds only "", counts as having no version, so
        // project-level licenses are used.
        if (component.getVersions().isEmpty() || (component.getVersions().size() == 1 && component.getVersions().contains(""))) {
            return false;
        } else {
            // True as soon as any project version lists at least one license.
            return project.getVersions().stream()
                    .map(ScaProjectVersion::getLicenses)
                    .flatMap(Collection::stream)
                    .findFirst()
                    .isPresent();
        }
    }
}
