package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.tools.FileFilterTool;
import com.brinorix.sca.scar.server.analyzer.tools.FileParsingTool;
import com.brinorix.sca.scar.server.analyzer.tools.ParsedFileData;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class FileScanner extends Scanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(FileScanner.class);

    /**
     * Incremented once for every directory visited, including the start folder and folders later
     * dropped as empty, so it can exceed the number of folder nodes left in the tree.
     */
    private final AtomicInteger countFolder = new AtomicInteger(0);

    /**
     * Incremented only for files that shouldKeepFile accepts, so it should agree with the count
     * from getNumberOfFiles for the same folder.
     */
    private final AtomicInteger countFile = new AtomicInteger(0);

    /**
     * Runs the per-file parsing tasks created in addFileElement.
     */
    private final Executor executor;

    private final Bom scanning;

    public FileScanner(final Executor executor, final Bom scanning, final BomWizardConfiguration configuration) {
        super(configuration.getFileOptions(), configuration);
        this.executor = executor;
        this.scanning = scanning;
    }

    @Override
    public void scan() {
        configuration.notify(BomCreatorEvents.scan(this));
        // An earlier scanner such as a clone may already have set the local path; otherwise the
        // declared source path is scanned in place.
        if(getScanning().getLocalSourcePath() == null) {
			getScanning().setLocalSourcePath(getScanning().getSourcePath());
        }
        info("count files");
        // The count has to be known before any file is parsed, because computeFileElement divides
        // 100 by it to report progress.
        scanning.setNumberOfFiles(getNumberOfFiles(getScanning().getLocalSourcePath()));
        // -1 means the folder could not be walked, and then the tree and files are left untouched.
        // A count of zero still builds the tree, and no division ever runs.
        if (scanning.getNumberOfFiles() > -1) {
            info("start scan files");
            scanning.setRootNode(computeFileNodeTree(getScanning().getLocalSourcePath()));
            // Every parsed file goes into this component; NoScaScanner may later move them to "Not
            // Found".
            Component notScannedComponent = scanning.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL);
			addFileElement(notScannedComponent, scanning.getRootNode(), getScanning().getLocalSourcePath());
            info("end scan files: Find %d Folder, %d Files", countFolder.get(), countFile.get());
            info("end scan files");
        }
    }

    private Bom getScanning() {
    	return scanning;
    }
    private long getNumberOfFiles(final String sourceFolderPath) {
        try {
            // Counts non-directory entries that pass the filters. Each path is made relative to
            // the source folder so the filters see the same relative form as in visitFile. Returns
            // -1 when the walk throws IOException.
            return Files.walk(Paths.get(sourceFolderPath))
                .parallel()
                .filter(p -> !p.toFile().isDirectory())
                .filter(p -> shouldKeepFile(Paths.get(sourceFolderPath).relativize(p).toFile()))
                .count();
        } catch (final IOException ignored) {
            info("File folder not found");
        }
        return -1;
    }

    private void info(final String format, final Object... objects) {
        log(LOGGER, FileScanner.class, scanning, format, objects);
    }

    /**
     * A synthetic root named "" sits above the walk. The first preVisitDirectory call creates the
     * node for the start folder itself, and current then moves down and up with the visitor. The
     * method returns that start-folder node, not the synthetic root.
     */
    private FileNode computeFileNodeTree(final String folder) {
        final FileNode root = new FileNode("", FileNode.FileNodeType.FOLDER, null);
        try {
            Files.walkFileTree(Paths.get(folder),
                    new SimpleFileVisitor<Path>() {
                        FileNode current = root;

                        @Override
                        public FileVisitResult preVisitDirectory(final Path p, final BasicFileAttributes attrs) throws IOException {
                            // The parent argument places the new node under current, and current
                            // then descends into it until postVisitDirectory climbs back.
                            final FileNode fileNode = new FileNode(p.getFileName().toString(), FileNode.FileNodeType.FOLDER, current);
                            countFolder.incrementAndGet();
                            current = fileNode;
                            return super.preVisitDirectory(p, attrs);
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(final Path p, final IOException e) throws IOException {
                            // For example, with a/b where every file in b is filtered out, b has
                            // no children on exit and is removed from a. The start folder is kept
                            // even when it is empty, because its parent is the synthetic root.
                            final FileNode visitedFolder = current;
                            current = current.getParent();
                            // drop empty sub folders, but keep the top folder
                            if(visitedFolder.getChildren().isEmpty() && !current.equals(root)) {
                                current.getChildren().remove(visitedFolder);
                            }

                            return super.postVisitDirectory(p, e);
                        }

                        @Override
                        public FileVisitResult visitFile(final Path p, final BasicFileAttributes attrs) throws IOException {
                            if (shouldKeepFile(Paths.get(folder).relativize(p).toFile())) {
                                // The returned node is not stored; it joins the tree only through
                                // its parent argument.
                                new FileNode(p.getFileName().toString(), FileNode.FileNodeType.FILE, current);
                                countFile.incrementAndGet();
                            }
                            return super.visitFile(p, attrs);
                        }
                    }
            );
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // The synthetic root's first child is the node made for the start folder.
        return root.getChildren().get(0);
    }

    /**
     * With no options or no filters, every file is kept. An exception entry cancels a filter
     * match. The result is then XORed with the exclude flag: for an exclude filter, a matched file
     * with no exception gives true XOR true = false and is dropped; for an include filter, an
     * unmatched file gives false XOR false = false and is also dropped.
     */
    private boolean shouldKeepFile(final File file) {
        final FileScanOptions options = (FileScanOptions) getScanOptions();
        if (options == null || !options.hasFilters()) {
            return true;
        }
        boolean filtered = matchFilter(file, options.getFilters());
        if (filtered && options.hasExceptions()) {
            filtered = !matchFilter(file, options.getExceptions());
        }
        // filters either include or exclude the matching files
        return Boolean.logicalXor(filtered, options.getFilters().isExclude());
    }

    /**
     * Within each filter key, the results over its data list are ORed, and across keys they are
     * ORed again. Once a key matches, the || skips evaluating later keys. Before a match, an empty
     * data list makes reduce empty, and orElseThrow throws RuntimeException.
     */
    private boolean matchFilter(final File file, final FileFilter filters) {
        final AtomicBoolean filtered = new AtomicBoolean(false);
        filters.getLineFilters().forEach((filter, list) ->
                filtered.set(filtered.get() || list.stream().map(data ->
                        FileFilterTool.filter(filter, file, data)
                ).reduce(Boolean::logicalOr).orElseThrow(RuntimeException::new))
        );
        return filtered.get();
    }

    private void addFileElement(final Component component, final FileNode root, final String folder) {
        info("add Files to %s", component.getName());
        final AtomicInteger counter = new AtomicInteger(0);
        // Every task is submitted before any join, so the files are parsed concurrently on the
        // executor. The counter counts the file nodes submitted, including ones whose parsing
        // later fails.
        final List<CompletableFuture<FileElement>> futures = root
                .stream()
                .filter(FileNode::isFile)
                .peek(n -> counter.incrementAndGet())
                .map(n -> CompletableFuture.supplyAsync(computeFileElement(folder, n), executor))
                .collect(Collectors.toList());
        // Results are joined in submission order. A null result from a failed read is skipped. An
        // unchecked exception from a task surfaces from join as a CompletionException.
        futures
                .stream()
                .map(CompletableFuture::join)
                .filter(Objects::nonNull)
                .forEach(component::addFile);
        info("added %d Files to %s", counter.get(), component.getName());
    }

    private Supplier<FileElement> computeFileElement(final String folder, final FileNode node) {
        return () -> {
            FileElement result = null;
            // The full path is the folder string plus the node path, joined by plain concatenation
            // with no separator added.
            final File f = new File(folder + node.getPath());
            try (final ParsedFileData parsed = FileParsingTool.parseFile(f)) {
                result = new FileElement();
                result.setFileNode(node);
                result.setSize(f.length());
                result.setSha256(parsed.getSha256());
                result.setSha1(parsed.getSha1());
                result.setMd5(parsed.getMd5());
                result.setCopyrights(parsed.getCopyrights());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            // A progress share is sent even when parsing failed. For example, 400 files send 0.25
            // each, so the shares sum to 100 when the count matches.
            configuration.notify(BomCreatorEvents.read(this, 100.d / scanning.getNumberOfFiles()));
            return result;
        };
    }
}
