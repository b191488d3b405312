/*
 * Finds dependency declaration files in the current Bom's source tree, one lookup per configured
 * PackageOption. It hands each file to the processor for its type and adds the returned snippets
 * to the "Not Scanned" component of the UNDEFINED category. scan picks a file name per type, then
 * calls getPackageFile and parsePackageFile. For NuGet it delegates to NuGetPackageScanner, which
 * calls back into those same two methods. Scan-start and finish events go to the configuration
 * around the whole run.
 */
package com.brinorix.sca.scar.server.analyzer.scanner.packageScanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.Scanner;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.tools.PackageProcessor;
import com.brinorix.sca.scar.server.analyzer.tools.processors.MavenProcessor;
import com.brinorix.sca.scar.server.analyzer.tools.processors.NpmProcessor;
import com.brinorix.sca.scar.server.analyzer.tools.processors.YarnProcessor;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.NuGetProcessor;
import com.brinorix.sca.scar.server.bom.handler.ScannerPreferenceFetcher;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PackageScanner extends Scanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(PackageScanner.class);

    private final Bom currentBom;
    private final ScannerPreferenceFetcher scannerPreferenceFetcher;

    public PackageScanner(Bom currentBom, BomWizardConfiguration configuration, ScannerPreferenceFetcher scannerPreferenceFetcher) {
        super(configuration.getPackageOptions(), configuration);
        this.currentBom = currentBom;
        this.scannerPreferenceFetcher = scannerPreferenceFetcher;
    }

    @Override
    public void scan() {

        // The start event is sent before the options are checked, and the finish event is still
        // sent when no options exist.
        configuration.notify(BomCreatorEvents.scan(this));

        info("Start scan packages");

        if (this.getScanOptions() != null) {

            ((PackageScanOptions) this.getScanOptions()).getPackageOptions().forEach(packageOption -> {

                String packageFileName;

                // UNDEFINED falls to the default branch. The exception escapes forEach, so any
                // remaining options are not scanned.
                switch (packageOption.getType()) {
                    case MAVEN:
                        packageFileName = "pom.xml";
                        break;
                    case NPM:
                        packageFileName = "package-lock.json";
                        break;
                    case YARN:
                        packageFileName = "yarn.lock";
                        break;
                    case NUGET:
                        // NuGet returns null when the chosen folder holds neither packages.config
                        // nor project.json. In that case it has already parsed the project files
                        // itself, so the empty check below skips the generic lookup.
                        packageFileName = NuGetPackageScanner.packageFilesScan(packageOption, currentBom, this);
                        break;
                    default:
                        throw new IllegalStateException("unknown package scanner type");
                }

                if (StringUtils.isNotEmpty(packageFileName)) {

                    final Optional<FileNode> packageFileNode = getPackageFile(packageOption, packageFileName);

                    if (packageFileNode.isPresent()) {
                        parsePackageFile(packageFileNode.get(), packageOption);
                    } else {
                        // ROOT searches report the default file name, while SPEC searches report
                        // the user's path.
                        info("%s file not found. Unable to scan packages", packageOption.getSearch().equals(PackageOption.PackageSearch.ROOT) ? packageFileName : packageOption.getFile());
                    }
                }

            });

        } else {
            info("No defined package scanner options");
        }

        info("End scan packages");

        configuration.notify(Event.finish(this.getClass()));
    }

    /**
     * Walks the segments of the path from the root, matching child names exactly and skipping
     * blank segments. Once a segment misses, the result stays empty. For example, "sub/app" with
     * default "pom.xml" resolves root, then sub, then app; since app is a folder, the method
     * returns app's child named pom.xml.
     */
    private Optional<FileNode> findSpecifiedPackageFile(final String specified, final String defaultName) {
        Optional<FileNode> current = Optional.of(currentBom.getRootNode());
        for (String p : specified.split("/")) {
            if (StringUtils.isNotEmpty(p.trim()) && current.isPresent()) {
                current = current.get().getChildren().stream().filter(f -> p.equals(f.getName())).findFirst();
            }
        }
        // A path that ends on a file is returned as is, even when its name differs from
        // defaultName.
        if (current.isPresent() && !current.get().isFile()) {
            current = current.get().getChildren().stream().filter(f -> defaultName.equals(f.getName())).findFirst();
        }

        return current;
    }

    private void info(final String format, final Object... objects) {
        log(LOGGER, PackageScanner.class, currentBom, format, objects);
    }

    /**
     * ROOT only considers direct file children of the root with that exact name, so files in
     * subfolders are never found.
     */
    protected Optional<FileNode> getPackageFile(final PackageOption packageOption, final String filename) {
        return packageOption.getSearch().equals(PackageOption.PackageSearch.ROOT) ?
                currentBom.getRootNode().getChildren().stream().filter(FileNode::isFile).filter(f -> filename.equals(f.getName())).findFirst()
                : findSpecifiedPackageFile(packageOption.getFile(), filename);
    }

    /**
     * Builds a new processor on every call. An UNDEFINED type leaves it null, so nothing is parsed
     * or logged.
     */
    protected void parsePackageFile(FileNode fileNode, PackageOption options) {

        PackageProcessor packageProcessor = null;

        switch (options.getType()) {
            case MAVEN:
                packageProcessor = new MavenProcessor(currentBom.getLocalSourcePath(), options, scannerPreferenceFetcher.getLocalRepository());
                break;
            case NPM:
                packageProcessor = new NpmProcessor(currentBom.getLocalSourcePath(), options);
                break;
            case YARN:
                packageProcessor = new YarnProcessor(currentBom.getLocalSourcePath(), options);
                break;
            case NUGET:
                packageProcessor = new NuGetProcessor(currentBom.getLocalSourcePath(), options);
                break;
        }
        if (packageProcessor != null) {
            // The lambda cannot change a local int, so a mutable AtomicInteger holds the count.
            AtomicInteger counter = new AtomicInteger(0);
            // Every snippet goes to the component named "Not Scanned" with LOCAL source, whatever
            // package type produced it.
            Component notScannedComponent = currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL);
            packageProcessor.getSnippets(fileNode)
                    .stream()
                    .peek(n -> counter.incrementAndGet())
                    .forEach(notScannedComponent::addSnippet);
            info("added %d snippets to %s", counter.get(), notScannedComponent.getName());
        }
    }

}
