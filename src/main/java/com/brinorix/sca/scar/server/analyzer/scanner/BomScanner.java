/*
 * Base scanner that matches the BOM's unscanned local files and snippets against an existing BOM
 * held by the fetcher. It gathers file SHA-256 values (unless only packages are analysed) and
 * snippet name/version pairs from the UNDEFINED "Not Scanned" component, then runs one lookup per
 * value on the executor. Each hit moves the matching files or snippet into a component of the
 * scanner's source, filled once from the stored component. A static lock serialises these changes
 * to the shared Bom across threads. Subclasses supply the name, source, reference BOM id and
 * logging.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.License;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.structure.Vulnerability;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.java.Asyncs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class BomScanner extends Scanner {

    /**
     * Static, so all BomScanner instances and subclasses share one lock while changing a Bom.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private final Bom currentBom;
    private final AnalyzerBomFetcher fetcher;
    private final Executor executor;
    /**
     * Id of the BOM queried for matches, read once when the scanner is built.
     */
    private final String originalBomId;

    public BomScanner(Executor executor, AnalyzerBomFetcher fetcher, Bom currentBom, BomWizardConfiguration configuration) {
        super(null, configuration);
        this.fetcher = fetcher;
        this.currentBom = currentBom;
        this.executor = executor;
        // Calls the subclass override before its constructor has run; overrides may rely only on
        // fields BomScanner assigned above, such as the fetcher.
        this.originalBomId = this.getOriginalBomId();
    }

    @Override
    public void scan() {
        this.configuration.notify(BomCreatorEvents.scan(this));
        this.info("Start %s scanner", this.getScannerName());
        List<String> sha256s = new ArrayList<>();
        // With only-package mode, no file hashes are looked up and the list stays empty.
        if(!this.configuration.isOnlyPackage()){
            // distinct() makes files sharing a hash cost one lookup; manageExistingFile then moves
            // all of them together.
            sha256s = this.currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL)
                    .getFiles().stream()
                    .map(FileElement::getSha256)
                    .distinct()
                    .collect(Collectors.toList());
        }

        // Snippets are looked up in every mode, unlike files.
        List<ImmutablePair<String, String>> snippets = this.currentBom.getCategory(DefaultCategory.UNDEFINED)
                .getComponent("Not Scanned", BomSource.LOCAL)
                .getSnippets().stream()
                .map(s -> new ImmutablePair<>(s.getName(), s.getScaVersion()))
                .collect(Collectors.toList());

        // The extra 1 keeps the divisor above zero; with 3 hashes and 1 snippet, eltSize is 5 and
        // each lookup reports (100 / 5) * 0.95 = 19 progress.
        double eltSize = sha256s.size() + snippets.size() + 1D;

        //We first ask for the existing sha
        Asyncs.waiting(sha256s.stream()
                .map(s -> CompletableFuture.runAsync(() -> this.searchFile(s, eltSize), this.executor)));
        // File lookups are handed to Asyncs.waiting as one batch, then snippet lookups as a second
        // batch.
        Asyncs.waiting(snippets.stream()
                .map(s -> CompletableFuture.runAsync(() -> this.searchSnippet(s.getLeft(), s.getRight(), eltSize), this.executor)));

        // After matching, each component of this scanner's source gets a path computed from the
        // set of its files' paths.
        this.currentBom.getComponentsFromSource(this.getScannerSource()).forEach(c -> {
            c.setPath(findMinimalPath(c.getFiles().stream().map(FileElement::getFileNode).map(FileNode::getPath).collect(Collectors.toSet())));
        });

        this.info("Found %d components from %s ", this.currentBom.getComponentsFromSource(this.getScannerSource()).size(), this.getScannerName());
        this.info("End %s scanner", this.getScannerName());
        this.configuration.notify(Event.finish(this.getClass()));
    }

    private void searchFile(String sha256, double eltSize) {
        // Progress is sent before the lookup, whether or not a match is found.
        this.configuration.notify(BomCreatorEvents.read(this, (100D / eltSize) * 0.95D));
        this.fetcher.getFileFromSha256(sha256, this.originalBomId)
                .ifPresent(this::manageExistingFile);
    }

    private void searchSnippet(String name, String version, double eltSize) {
        this.configuration.notify(BomCreatorEvents.read(this, (100D / eltSize) * 0.95D));
        this.fetcher.getSnippetFromNameAndVersion(name, version, this.originalBomId)
                .ifPresent(this::manageExistingSnippet);
    }

    /**
     * From an existing FileVertex:
     * we get the files which has the same sha256
     * We also get the existing component linked to these files
     * @param vertex a FileVertex
     */
    private void manageExistingFile(FileVertex vertex) {
        // Lookups run concurrently on the executor, and this block reads and moves elements of the
        // shared "Not Scanned" component.
        lock.lock();
        try{
            List<FileElement> elements = this.currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL)
                    .getFiles().stream()
                    .filter(f -> f.getSha256().equals(vertex.getSha256()))
                    .collect(Collectors.toList());

            // A stored file is expected to belong to a component; if none comes back, an
            // IllegalStateException ends this lookup.
            ComponentVertex cv = this.fetcher.getComponentFromFile(vertex.getId())
                    .orElseThrow(IllegalStateException::new);
            // DefaultCategory.valueOf throws IllegalArgumentException when the stored category is
            // not a constant name; the first stored version is used, or "" when there are none.
            Component newComponent = this.currentBom.getCategory(DefaultCategory.valueOf(cv.getCategory()))
                    .getOrCreateComponentWithVersion(cv.getName(), cv.getVersions().stream().findFirst().orElse(""), this.getScannerSource(), false);
            // fillComponent runs only while isEmpty() is true, so a component reached by several
            // files or snippets is filled from the fetcher once.
            if (newComponent.isEmpty()) {
                fillComponent(cv, newComponent);
            }
            elements.forEach(element -> element.move(newComponent));
        }finally {
            lock.unlock();
        }
    }

    /**
     * From an existing Snippet:
     * we get the snippet which has the same name and version
     * We also get the existing component linked to this snippet
     * @param vertex a SnippetVertex
     */
    private void manageExistingSnippet(SnippetVertex vertex) {
        lock.lock();
        try{
            // A snippet whose SCA version is blank matches a stored version of ""; if no snippet
            // matches, an IllegalStateException is thrown.
            Snippet snippet = this.currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL)
                    .getSnippets().stream()
                    .filter(s -> s.getName().equals(vertex.getName()) && vertex.getVersion().equals(StringUtils.defaultIfBlank(s.getScaVersion(), "")))
                    .findAny()
                    .orElseThrow(IllegalStateException::new);

            ComponentVertex cv = this.fetcher.getComponentFromSnippet(vertex.getId())
                    .orElseThrow(IllegalStateException::new);
            Component newComponent = this.currentBom.getCategory(DefaultCategory.valueOf(cv.getCategory()))
                    .getOrCreateComponentWithVersion(cv.getName(), cv.getVersions().stream().findFirst().orElse(""), this.getScannerSource(), false);
            if (newComponent.isEmpty()) {
                fillComponent(cv, newComponent);
            }
            snippet.move(newComponent);
        }finally {
            lock.unlock();
        }

    }

    /**
     * Each element is fill with information from the fetched component
     * @param cv fetched component
     * @param newComponent component to fill
     */
    private void fillComponent(ComponentVertex cv, Component newComponent) {
        this.info("Found existing component %s", newComponent.getName());
        // Reloads the stored component from the fetcher by id, then copies its fields onto the new
        // component.
        BomComponentVertex bcv = this.fetcher.getComponentWithLV(cv.getId());
        newComponent.setSource(this.getScannerSource());
        newComponent.setScaId(bcv.getScaId());
        newComponent.setDescription(bcv.getDescription());
        newComponent.setRepositoryType(bcv.getRepoType());
        newComponent.setRepository(bcv.getRepository());
        newComponent.setLatestVersion(bcv.getLastVersion());
        newComponent.setVersions(bcv.getVersions());
        newComponent.setAllVersions(bcv.getAllVersions());
        newComponent.setLanguages(bcv.getLanguages());
        newComponent.setTopics(bcv.getTopics());
        newComponent.setReferences(bcv.getReferences());
        newComponent.setComments(bcv.getComments());
        newComponent.setUpToDate(bcv.getUpToDate());
        newComponent.setCopyrights(bcv.getCopyright());
        newComponent.setLicenses(bcv.getLicenses().stream().map(lv -> new License(lv.getSpdxId())).collect(Collectors.toSet()));
        newComponent.setVulnerabilities(bcv.getVulnerabilities().stream()
                .map(vv -> Vulnerability.builder().vId(vv.getVId()).build())
                .collect(Collectors.toSet()));
        // Only catalog scans record the stored component's id as the linked component.
        if (this.getScannerSource().equals(BomSource.CATALOG)) {
            newComponent.setLinkedComponentId(bcv.getId());
        }
    }

    protected AnalyzerBomFetcher getFetcher() {
        return fetcher;
    }

    protected Bom getCurrentBom() {
        return currentBom;
    }

    protected abstract String getScannerName();

    /**
     * Source given to components this scanner creates, and used to find them again when setting
     * paths.
     */
    protected abstract BomSource getScannerSource();

    /**
     * Called from the BomScanner constructor, before subclass fields are assigned.
     */
    protected abstract String getOriginalBomId();

    protected abstract void info(String format, Object... objects);

}
