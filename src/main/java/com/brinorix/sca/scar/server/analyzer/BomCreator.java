/*
 * Builds one Bom from a BomWizardConfiguration by choosing scanners from the source type and the
 * use* flags, then calling scan on each of them, in the order they were added, against that single
 * shared Bom. Progress is pushed to the configuration's listener. A ConfigureCreator event comes
 * first, then one AddScan event per chosen scanner (NoScaScanner gets none), and a finish event
 * comes last. The file, previous, catalog and SCA scanners share one fixed pool of ten threads
 * that lives as long as the creator and is shut down by close(). After scanning, every category of
 * the Bom is cleaned before the Bom is returned.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.analyzer.scanner.ArchiveScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.CatalogScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.CycloneDxScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.FileScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.FolderScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.GitScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.HlCsvScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.NoScaScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.PreviousScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.ScaScanner;
import com.brinorix.sca.scar.server.analyzer.scanner.Scanner;
import com.brinorix.sca.scar.server.analyzer.scanner.packageScanner.PackageScanner;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Category;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.bom.handler.ScannerPreferenceFetcher;
import com.brinorix.sca.scar.server.sam.requester.DataApiRequester;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class BomCreator implements AutoCloseable {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(BomCreator.class);

    /**
     * Name of the placeholder LOCAL component that create puts into the UNDEFINED category for
     * every source type except CYCLONE_DX.
     */
    public static final String NOT_SCANNED_COMPONENT = "Not Scanned";
    public static final String NOT_FOUND_COMPONENT = "Not Found";
    public static final String SCA_FOUND_COMPONENT = "Found in SCA";

    /**
     * Handed to FileScanner, PreviousScanner, CatalogScanner and ScaScanner. Once close() has shut
     * it down, the standard ExecutorService rejects new tasks, so create should not be called
     * after close.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    private final DataApiRequester dataAPI;
    private final AnalyzerBomFetcher analyzerBomFetcher;
    private final ScannerPreferenceFetcher scannerPreferenceFetcher;

    public BomCreator(DataApiRequester dataAPI, AnalyzerBomFetcher analyzerBomFetcher, ScannerPreferenceFetcher scannerPreferenceFetcher) {
        this.dataAPI = dataAPI;
        this.analyzerBomFetcher = analyzerBomFetcher;
        this.scannerPreferenceFetcher = scannerPreferenceFetcher;
    }

    /**
     * The configuration is required: when the Optional is empty, orElseThrow raises
     * IllegalArgumentException before anything is built or any event is sent.
     */
    public Bom create(BomWizardConfiguration configuration) {
        final Optional<BomWizardConfiguration> oConfig = Opt.ofNullable(configuration);
        oConfig.orElseThrow(IllegalArgumentException::new);

        // This single Bom instance is given to every scanner and is the object returned. Its
        // creation time is taken once, in epoch milliseconds, before any scan starts.
        final Bom currentBom = Bom.builder()
                .product(configuration.getProduct())
                .project(configuration.getProject())
                .version(configuration.getVersion())
                .licensePolicy(configuration.getLicensePolicy())
                .sourcePath(configuration.getSourcePath())
                .creationTimestamp(Instant.now().toEpochMilli())
                .build();

        // Sent before any AddScan event, so listeners hear about the configuration before they
        // hear about the scanners.
        configuration.notify(BomCreatorEvents.configureCreator());

        // Local folder
        final List<Scanner> scanners = new ArrayList<>();
        // Each chain adds one scanner and notifies an AddScan event for it when its filter passes.
        // FILE, GIT, ARCHIVE, HLCSV and CYCLONE_DX each pick their own source scanner. FileScanner
        // is added for every source except HLCSV and CYCLONE_DX. The package, previous, catalog
        // and SCA scanners are added when their flag is set and the source is not CYCLONE_DX. For
        // example, FILE with usePrevious and useSca gives FolderScanner, FileScanner,
        // PreviousScanner, ScaScanner, while CYCLONE_DX gives only CycloneDxScanner.
        oConfig.filter(sourceIn(BomWizardConfiguration.SourceType.FILE))
                .map(c -> new FolderScanner(currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Git repository
        oConfig.filter(sourceIn(BomWizardConfiguration.SourceType.GIT))
                .map(c -> new GitScanner(currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Archive
        oConfig.filter(sourceIn(BomWizardConfiguration.SourceType.ARCHIVE))
                .map(c -> new ArchiveScanner(currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // HL CSV
        oConfig.filter(sourceIn(BomWizardConfiguration.SourceType.HLCSV))
                .map(c -> new HlCsvScanner(currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // CycloneDX
        oConfig.filter(sourceIn(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new CycloneDxScanner(currentBom, configuration, analyzerBomFetcher, dataAPI))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Files
        oConfig.filter(sourceNot(BomWizardConfiguration.SourceType.HLCSV, BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new FileScanner(executor, currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Local packages
        oConfig.filter(BomWizardConfiguration::isUsePackage).filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new PackageScanner(currentBom, configuration, scannerPreferenceFetcher))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Previous
        oConfig.filter(BomWizardConfiguration::isUsePrevious).filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new PreviousScanner(executor, analyzerBomFetcher, currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // Catalog
        oConfig.filter(BomWizardConfiguration::isUseCatalog).filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new CatalogScanner(executor, analyzerBomFetcher, currentBom, configuration))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);
        // SCA
        oConfig.filter(BomWizardConfiguration::isUseSca).filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .map(c -> new ScaScanner(executor, dataAPI, currentBom, configuration, analyzerBomFetcher))
                .map(Functions.peek(scanners::add))
                .map(BomCreatorEvents::addScan)
                .ifPresent(configuration::notify);

        // When SCA is not selected
        oConfig.filter(c -> !c.isUseSca()).filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX))
                .ifPresent(c -> {
                    // This check must run after the previous and catalog chains have filled the
                    // list. For example, usePrevious=true and useSca=false gives
                    // hasLocalScanner=true.
                    final boolean hasLocalScanner = scanners.stream().anyMatch(s -> (s instanceof PreviousScanner || s instanceof CatalogScanner));
                    // Appended last and without an AddScan event, so it scans after every other
                    // chosen scanner.
                    scanners.add(new NoScaScanner(currentBom, hasLocalScanner, configuration));
                });
        // Skipped for CYCLONE_DX. Otherwise this runs before any scanner, so the default
        // categories are already in the Bom when scanning starts.
        oConfig.filter(sourceNot(BomWizardConfiguration.SourceType.CYCLONE_DX)).ifPresent(c -> {
            // Then add default category
            DefaultCategory.stream().map(Category::new).forEach(currentBom::addCategory);

            // The placeholder goes into the UNDEFINED category that the line above has just added,
            // so that lookup finds a category.
            final Component notScanned = new Component();
            notScanned.setName(NOT_SCANNED_COMPONENT);
            notScanned.setSource(BomSource.LOCAL);

            currentBom.getCategory(DefaultCategory.UNDEFINED).addComponent(notScanned);
        });

        // Start all scanners
        scanners.forEach(Scanner::scan);

        // Runs only after every scan call has returned, on the categories the scanners left
        // behind.
        clean(currentBom);

        // Closes the event sequence for listeners. The same Bom built at the start is then
        // returned.
        configuration.notify(Event.finish(getClass()));
        return currentBom;
    }

    @Contract(pure = true)
    private static @NotNull Predicate<BomWizardConfiguration> sourceIn(BomWizardConfiguration.SourceType... sourceTypes) {
        // Matches when the configuration's source type equals any of the given types. With no
        // types it never matches, and a null source type never matches because st.equals(null) is
        // false.
        return config -> Arrays.stream(sourceTypes).anyMatch(st -> st.equals(config.getSourceType()));
    }

    @NotNull
    private static Predicate<BomWizardConfiguration> sourceNot(BomWizardConfiguration.SourceType... sourceTypes) {
        // For example, sourceNot(HLCSV, CYCLONE_DX) passes FILE, GIT and ARCHIVE. A null source
        // type also passes, since it matches nothing.
        return sourceIn(sourceTypes).negate();
    }

    /**
     * Delegates to Category::clean on each category; create calls it once after scanning.
     */
    public void clean(@NotNull Bom currentBom) {
        // Clean all categories of the BOM
        currentBom.getCategories().forEach(Category::clean);
    }

    @Override
    public void close() throws Exception {
        // shutdown stops new submissions but lets queued tasks finish, and it returns without
        // waiting for them.
        executor.shutdown();
    }

}
