/*
 * Drives BomCreator on small trees written to a temporary folder to check the scanner rules. One
 * helper writes six empty files, scans them as a file source with given filters and exceptions,
 * and returns the sorted node paths; another builds those filters. The last test writes archives
 * whose entries climb out of the unpack folder and checks that the scan fails and that nothing was
 * written outside.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.analyzer.exception.BomScanException;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter.LineFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Rules the scanners rest on, through a BomCreator without database or SCA (a folder or archive scan with no
 * matching needs none): FileScanOptions filters and exceptions, archive entries leaving the unpack folder.
 */
class AnalyzerRulesTest {

    /**
     * The three collaborators are null; per the class comment, folder and archive scans with no
     * matching never reach them.
     */
    private static final BomCreator CREATOR = new BomCreator(null, null, null);
    /**
     * Static and shared by all tests, so each scanned call rewrites the same src tree.
     */
    @TempDir
    static Path dir;

    /**
     * Node paths come back relative to the scanned root, folders ending in a slash, e.g.
     * "/src/App.java" and "/test/".
     */
    private static List<String> scanned(final FileFilter filters, final FileFilter exceptions) throws Exception {
        // After the root, the arguments alternate file path and content; every content here is
        // empty.
        final Path src = BomScanTest.write(dir.resolve("src"), "src/App.java", "", "src/app.min.js", "", "node_modules/lib/index.js", "",
                "test/AppTest.java", "", "tmp/cache.txt", "", "README.md", "");
        final BomWizardConfiguration c = BomScanTest.config(BomWizardConfiguration.SourceType.FILE, src);
        c.setFileOptions(new FileScanOptions());
        c.getFileOptions().setFilters(filters);
        c.getFileOptions().setExceptions(exceptions);
        return CREATOR.create(c).getRootNode().stream().map(FileNode::getPath).sorted().collect(Collectors.toList());
    }

    /**
     * Arguments alternate a LineFilter kind and its glob; an odd count or a wrong type throws. A
     * filter excludes unless setInclude is called.
     */
    private static FileFilter filter(final boolean include, final Object... kindsAndGlobs) {
        final FileFilter f = new FileFilter();
        if (include) {
            f.setInclude();
        }
        for (int i = 0; i < kindsAndGlobs.length; i += 2) {
            f.addLineFilter((LineFilter) kindsAndGlobs[i], (String) kindsAndGlobs[i + 1]);
        }
        return f;
    }

    /**
     * node_modules, tmp, README.md and app.min.js are excluded, but the README exception keeps
     * README.md; the two emptied folders drop out too.
     */
    @Test
    void excludeFiltersDropFilesAndEmptyFoldersExceptTheExceptions() throws Exception {
        // the folder above the scanned one (here under /tmp) is no part of the match
        assertThat(scanned(filter(false, LineFilter.FOLDER, "node_modules", LineFilter.FOLDER, "tmp", LineFilter.EXTENSION, "md",
                LineFilter.NAME, "*.min.js"), filter(false, LineFilter.NAME, "README.*")))
                .containsExactly("/", "/README.md", "/src/", "/src/App.java", "/test/", "/test/AppTest.java");
    }

    @Test
    void includeFiltersKeepOnlyMatchesLessTheExceptions() throws Exception {
        // Only .java files are included, then the exception removes AppTest.java, leaving /test/
        // empty and so dropped; the extension works with or without the dot.
        assertThat(scanned(filter(true, LineFilter.EXTENSION, ".java"), filter(false, LineFilter.PATH, "test/*Test.java")))
                .containsExactly("/", "/src/", "/src/App.java");
        // An include filter with no lines keeps everything: the root, six files and five folders
        // (src, node_modules, node_modules/lib, test, tmp) make 12.
        assertThat(scanned(filter(true), null)).hasSize(12);
    }

    @Test
    void previousScanWithoutBomIdIsRefused() {
        // usePrevious without a previous bom id must be refused with that message.
        final BomWizardConfiguration c = BomScanTest.config(BomWizardConfiguration.SourceType.FILE, dir);
        c.setUsePrevious(true);
        assertThatThrownBy(() -> CREATOR.create(c)).hasMessageContaining("previous bom id is mandatory");
    }

    @Test
    void archiveEntriesLeavingTheTargetFolderAreRefused() throws Exception {
        // The first entry is empty; the second climbs two levels from ok/, one above the unpack
        // folder.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("evil.zip")))) {
            out.putNextEntry(new ZipEntry("ok/a.txt"));
            out.putNextEntry(new ZipEntry("ok/../../zip-escaped.txt"));
            out.write('x');
        }
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(dir.resolve("evil.tar")))) {
            // The tar entry climbs one level directly and has a one-byte body so it is a complete
            // entry.
            final TarArchiveEntry e = new TarArchiveEntry("../tar-escaped.txt");
            e.setSize(1);
            out.putArchiveEntry(e);
            out.write('x');
            out.closeArchiveEntry();
        }
        // Each archive must fail with a BomScanException mentioning unpacking.
        for (String archive : List.of("evil.zip", "evil.tar")) {
            assertThatThrownBy(() -> CREATOR.create(BomScanTest.config(BomWizardConfiguration.SourceType.ARCHIVE, dir.resolve(archive))))
                    .isInstanceOf(BomScanException.class).hasMessageContaining("unpacking archive");
        }
        // The climbing names are looked for in java.io.tmpdir: neither file may have been written
        // there.
        final Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        assertThat(List.of(tmp.resolve("zip-escaped.txt"), tmp.resolve("tar-escaped.txt"))).noneMatch(Files::exists);
    }
}
