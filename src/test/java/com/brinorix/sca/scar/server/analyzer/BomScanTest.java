/*
 * Drives BomCreator of one shared server over each kind of source and checks the files and
 * components it returns. Each test writes its input under the class temp folder, builds a
 * BomWizardConfiguration with config, adjusts it through a Consumer such as packages(...), and
 * calls scan, which hands it to BomCreator.create. paths and components reduce a Bom to sorted
 * file paths and one summary string per component, so most assertions compare plain strings.
 * write, config, packages and components are package-visible statics that BomScaScanTest also
 * uses.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption.PackageType;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PreviousScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.*;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.handler.BomWriter;
import com.brinorix.sca.scar.server.bom.handler.CatalogWriter;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration.SourceType.*;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The scans through the BomCreator bean of a started server, without SCA (NoScaScanner): a folder with its
 * package manager files, archives, git, CycloneDX JSON and XML, HL CSV, and matching against a saved
 * previous BOM and against the catalog (real DB fetcher).
 */
class BomScanTest {

    /**
     * Started once in start() for the whole class; every test reaches its beans through bean(...).
     */
    private static ScarTestServer server;
    /**
     * Created once for the class because the field is static; tests write sbom.json, hl.zip, the
     * archives and the repo here, and each folder() call makes a new "src" subfolder.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = ScarTestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Writes files from name/content pairs, so an odd number of arguments ends in
     * ArrayIndexOutOfBoundsException on the missing content. Each single quote becomes a double
     * quote, so JSON and XML can be written without escapes, and existing files are overwritten.
     * It returns root so the call can feed config or scan directly.
     */
    static Path write(final Path root, final String... namesAndContents) throws Exception {
        for (int i = 0; i < namesAndContents.length; i += 2) {
            // Parent folders are made first; for a plain name like "a.txt" the parent is root
            // itself, which createDirectories accepts when it already exists.
            Files.createDirectories(root.resolve(namesAndContents[i]).getParent());
            Files.writeString(root.resolve(namesAndContents[i]), namesAndContents[i + 1].replace('\'', '"'));
        }
        return root;
    }

    /**
     * Product and project are fixed while the version takes System.nanoTime, so each BOM built
     * here gets its own version; this matters when a BOM is saved and the same project is scanned
     * again.
     */
    static BomWizardConfiguration config(final BomWizardConfiguration.SourceType type, final Path source) {
        final BomWizardConfiguration c = new BomWizardConfiguration();
        c.setProduct("analyzer");
        c.setProject("scan");
        c.setVersion("v" + System.nanoTime());
        c.setSourceType(type);
        c.setSourcePath(source.toString());
        return c;
    }

    /**
     * The tweak runs after config, so it can override what config set, as the git test does with
     * the source path.
     */
    private static Bom scan(final BomWizardConfiguration.SourceType type, final Path source, final Consumer<BomWizardConfiguration> tweak) {
        final BomWizardConfiguration c = config(type, source);
        tweak.accept(c);
        return server.bean(BomCreator.class).create(c);
    }

    /**
     * Enables package scanning with a new PackageScanOptions and one PackageOption per type, in
     * argument order; only NPM is set direct-only. Callers that use get(0) rely on the first type
     * being that option.
     */
    static Consumer<BomWizardConfiguration> packages(final PackageType... types) {
        return c -> {
            c.setUsePackage(true);
            c.setPackageOptions(new PackageScanOptions());
            for (PackageType type : types) {
                final PackageOption o = new PackageOption();
                o.setType(type);
                o.setOnlyDirect(type == PackageType.NPM);
                c.getPackageOptions().addPackageOption(o);
            }
        };
    }

    /** Every component as "category/source/name@versions [file count]". */
    static Set<String> components(final Bom bom) {
        // Versions are sorted through a TreeSet and comma-joined, so a component without versions
        // prints as "name@", e.g. "UNDEFINED/LOCAL/Not Scanned@ [7]"; because the result is a Set,
        // identical strings collapse into one.
        return bom.getCategories().stream().flatMap(cat -> cat.getComponents().stream())
                .map(c -> c.getCategory().getType() + "/" + c.getSource() + "/" + c.getName() + "@"
                        + String.join(",", new TreeSet<>(c.getVersions())) + " [" + c.getFiles().size() + "]")
                .collect(Collectors.toSet());
    }

    /**
     * Only file nodes count and folders are dropped; the result is sorted so containsExactly can
     * check order.
     */
    private static List<String> paths(final Bom bom) {
        return bom.getRootNode().stream().filter(FileNode::isFile).map(FileNode::getPath).sorted().collect(Collectors.toList());
    }

    private static Component component(final Bom bom, final DefaultCategory category, final String name) {
        return bom.getCategory(category).getComponent(name, null);
    }

    /**
     * A Maven parent aggregator with a property and a managed junit version over one core module,
     * plus npm, yarn and NuGet files: seven files in all.
     */
    private static Path folder() throws Exception {
        return write(Files.createTempDirectory(dir, "src"),
                "pom.xml", "<project><groupId>org.acme</groupId><artifactId>parent</artifactId><version>1.0</version>"
                        + "<packaging>pom</packaging><modules><module>core</module></modules><properties><g.v>32.1</g.v></properties>"
                        + "<dependencyManagement><dependencies><dependency><groupId>junit</groupId><artifactId>junit</artifactId>"
                        + "<version>4.13</version></dependency></dependencies></dependencyManagement></project>",
                "core/pom.xml", "<project><parent><groupId>org.acme</groupId><artifactId>parent</artifactId><version>1.0</version>"
                        + "</parent><artifactId>core</artifactId><dependencies><dependency><groupId>com.google</groupId>"
                        + "<artifactId>guava</artifactId><version>${g.v}</version></dependency><dependency><groupId>junit</groupId>"
                        + "<artifactId>junit</artifactId></dependency></dependencies><profiles><profile><activation>"
                        + "<activeByDefault>true</activeByDefault></activation><dependencies><dependency><groupId>org.slf4j</groupId>"
                        + "<artifactId>slf4j</artifactId><version>2.0</version></dependency></dependencies></profile></profiles></project>",
                "core/Main.java", "// Copyright (c) 2024 Acme\nclass Main {}",
                "package.json", "{'dependencies':{'lodash':'^4.17.0'},'devDependencies':{'left-pad':'^2.0.0'}}",
                "package-lock.json", "{'dependencies':{'lodash':{'version':'4.17.20'},'left-pad':{'version':'1.3.0'}}}",
                "yarn.lock", "# yarn lockfile v1\n\n'@s/pkg@^1.0.0', '@s/pkg@^1.1.0':\n  version '1.2.0'\n\nchalk@^4.0.0:\n  version '4.1.2'\n",
                "packages.config", "<packages><package id='Newtonsoft.Json' version='13.0.1' /></packages>");
    }

    @Test
    void folderWithPackageManagers() throws Exception {
        final Path src = folder();
        final Bom bom = scan(FILE, src, packages(PackageType.MAVEN, PackageType.NPM, PackageType.YARN, PackageType.NUGET));
        assertThat(paths(bom)).containsExactly("/core/Main.java", "/core/pom.xml", "/package-lock.json", "/package.json",
                "/packages.config", "/pom.xml", "/yarn.lock");
        assertThat(components(bom)).containsExactlyInAnyOrder("UNDEFINED/LOCAL/Not Scanned@ [7]",
                "UNDEFINED/LOCAL/com.google:guava@32.1 [0]", "UNDEFINED/LOCAL/junit:junit@4.13 [0]", "UNDEFINED/LOCAL/org.slf4j:slf4j@2.0 [0]",
                "UNDEFINED/LOCAL/lodash@4.17.20 [0]", "UNDEFINED/LOCAL/@s/pkg@1.2.0 [0]", "UNDEFINED/LOCAL/chalk@4.1.2 [0]",
                "UNDEFINED/LOCAL/Newtonsoft.Json@13.0.1 [0]");
        // The lodash version comes from the lock file, not from the caret range in package.json,
        // and its SCA project name is expected with the ".npm" suffix.
        final Snippet lodash = component(bom, DefaultCategory.UNDEFINED, "lodash").getSnippets().get(0);
        assertThat(List.of(lodash.getScaProject(), lodash.getFromFile().getPath())).containsExactly("lodash.npm", "/package-lock.json");
        // junit's snippet points to the module pom that uses it, not to the parent that manages
        // its version.
        assertThat(component(bom, DefaultCategory.UNDEFINED, "junit:junit").getSnippets().get(0).getFromFile().getPath()).isEqualTo("/core/pom.xml");
        final FileElement main = component(bom, DefaultCategory.UNDEFINED, "Not Scanned").getFiles().stream()
                .filter(f -> f.getFileNode().getName().equals("Main.java")).findFirst().orElseThrow();
        final byte[] content = Files.readAllBytes(src.resolve("core/Main.java"));
        assertThat(List.of(main.getSha256(), main.getSha1(), main.getMd5(), main.getSize(), main.getCopyrights())).containsExactly(
                DigestUtils.sha256Hex(content), DigestUtils.sha1Hex(content), DigestUtils.md5Hex(content), (long) content.length, "2024 Acme");
    }

    /**
     * Here the middle pom is itself an aggregator with its own module list; junit, declared two
     * levels down, must still be found.
     */
    @Test
    void nestedMavenAggregatorKeepsItsOwnModules() throws Exception {
        final Path src = write(Files.createTempDirectory(dir, "src"),
                "pom.xml", "<project><groupId>org.acme</groupId><artifactId>root</artifactId><version>1.0</version>"
                        + "<packaging>pom</packaging><modules><module>inner</module></modules></project>",
                "inner/pom.xml", "<project><parent><groupId>org.acme</groupId><artifactId>root</artifactId><version>1.0</version>"
                        + "</parent><artifactId>inner</artifactId><packaging>pom</packaging><modules><module>lib</module></modules></project>",
                "inner/lib/pom.xml", "<project><parent><groupId>org.acme</groupId><artifactId>inner</artifactId><version>1.0</version>"
                        + "</parent><artifactId>lib</artifactId><dependencies><dependency><groupId>junit</groupId>"
                        + "<artifactId>junit</artifactId><version>4.13</version></dependency></dependencies></project>");
        assertThat(components(scan(FILE, src, packages(PackageType.MAVEN)))).contains("UNDEFINED/LOCAL/junit:junit@4.13 [0]");
    }

    /**
     * The same two files are packed as zip, tar.gz and tar.xz, and every archive must give the
     * same paths and the Serilog reference from the csproj.
     */
    @Test
    void archivesAreUnpackedAndScanned() throws Exception {
        final String[] files = {"app/App.csproj", "<Project><ItemGroup><PackageReference Include='Serilog' Version='3.1.1' /></ItemGroup></Project>",
                "app/lib/a.txt", "a"};
        final Path zip = dir.resolve("src.zip");
        // Zip entries keep the content as given, and the single-quoted XML attributes stay valid.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes());
            }
        }
        final Path tgz = dir.resolve("src.tar.gz");
        final Path txz = dir.resolve("src.tar.xz");
        // Both output files are opened in one try; tar() closes its tar stream, which finishes the
        // compressor wrapped around it.
        try (OutputStream gz = Files.newOutputStream(tgz); OutputStream xz = Files.newOutputStream(txz)) {
            tar(new GzipCompressorOutputStream(gz), files);
            tar(new XZCompressorOutputStream(xz), files);
        }
        for (Path archive : List.of(zip, tgz, txz)) {
            final Bom bom = scan(ARCHIVE, archive, c -> {
                packages(PackageType.NUGET).accept(c);
                // Index 0 is the only option, since packages() was given NuGet alone.
                c.getPackageOptions().getPackageOptions().get(0).setSearch(PackageOption.PackageSearch.SPEC);
                c.getPackageOptions().getPackageOptions().get(0).setFile("/app/");
            });
            assertThat(paths(bom)).as(archive.toString()).containsExactly("/app/App.csproj", "/app/lib/a.txt");
            assertThat(components(bom)).containsExactlyInAnyOrder("UNDEFINED/LOCAL/Not Scanned@ [2]", "UNDEFINED/LOCAL/Serilog@3.1.1 [0]");
        }
    }

    /**
     * The entry size must be set before putArchiveEntry because the tar header holds it; measuring
     * before the quote replacement gives the same count, as both quote characters are one byte
     * each.
     */
    private static void tar(final OutputStream compressed, final String... files) throws Exception {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(compressed)) {
            for (int i = 0; i < files.length; i += 2) {
                final TarArchiveEntry e = new TarArchiveEntry(files[i]);
                e.setSize(files[i + 1].getBytes().length);
                out.putArchiveEntry(e);
                out.write(files[i + 1].replace('\'', '"').getBytes());
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Builds a repository where main holds a.txt tagged v1 and branch dev adds b/b.txt; checking
     * out main again leaves HEAD there.
     */
    @Test
    void gitRepositoryIsClonedAtTheAskedRevision() throws Exception {
        final Path repo = write(dir.resolve("repo"), "a.txt", "a");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("a").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            git.tag().setName("v1").call();
            git.checkout().setCreateBranch(true).setName("dev").call();
            write(repo, "b/b.txt", "b");
            git.add().addFilepattern("b").call();
            git.commit().setMessage("b").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            git.checkout().setName("main").call();
        }
        // With the path replaced by a file URI and no revision, the scan is expected to follow
        // main and to include files under /.git/.
        assertThat(paths(scan(GIT, repo, c -> c.setSourcePath(repo.toUri().toString()))))
                .contains("/a.txt").doesNotContain("/b/b.txt").anyMatch(p -> p.startsWith("/.git/"));
        // rev picks a branch or a tag: dev brings b/b.txt, while the v1 tag does not.
        assertThat(paths(scan(GIT, repo, c -> c.setSourceOptions(Map.of("rev", "dev"))))).contains("/a.txt", "/b/b.txt");
        assertThat(paths(scan(GIT, repo, c -> c.setSourceOptions(Map.of("rev", "v1"))))).contains("/a.txt").doesNotContain("/b/b.txt");
    }

    /**
     * JSON and XML describe the same two libraries, so both loop passes expect the same result.
     */
    @Test
    void cycloneDxJsonAndXmlAreImported() throws Exception {
        write(dir, "sbom.json", "{'components':[{'type':'library','name':'a','version':'1.0','licenses':[{'license':{'id':'MIT'}}],"
                        + "'properties':[{'name':'Category','value':'OpenSource'},{'name':'Path','value':'/lib/a/'}],"
                        + "'components':[{'type':'file','name':'a.js','hashes':[{'alg':'SHA-256','content':'abc'}],"
                        + "'properties':[{'name':'Path','value':'/src/'},{'name':'Size','value':'12'}]}]},"
                        + "{'type':'library','name':'b','version':'2.0','licenses':[{'expression':'(MIT OR Apache-2.0)'}]}]}",
                "sbom.xml", "<bom xmlns='http://cyclonedx.org/schema/bom/1.5'><components><component type='library'><name>a</name>"
                        + "<version>1.0</version><licenses><license><id>MIT</id></license></licenses><properties>"
                        + "<property name='Category'>OpenSource</property><property name='Path'>/lib/a/</property></properties>"
                        + "<components><component type='file'><name>a.js</name><hashes><hash alg='SHA-256'>abc</hash></hashes><properties>"
                        + "<property name='Path'>/src/</property><property name='Size'>12</property></properties></component></components>"
                        + "</component><component type='library'><name>b</name><version>2.0</version><licenses>"
                        + "<expression>(MIT OR Apache-2.0)</expression></licenses></component></components></bom>");
        for (String sbom : List.of("sbom.json", "sbom.xml")) {
            final Bom bom = scan(CYCLONE_DX, dir.resolve(sbom), c -> c.setUsePackage(true));
            // a carries Category OpenSource and lands in OPENSOURCE, while b has no category and
            // stays UNDEFINED; with usePackage the import adds an "SBOM-packages-source" component
            // holding one file.
            assertThat(components(bom)).as(sbom).containsExactlyInAnyOrder("OPENSOURCE/IMPORT/a@1.0 [1]",
                    "UNDEFINED/IMPORT/b@2.0 [0]", "UNDEFINED/IMPORT/SBOM-packages-source@1 [1]");
            final Component a = component(bom, DefaultCategory.OPENSOURCE, "a");
            assertThat(a.getLicenses()).extracting(License::getSpdxId).containsExactly("MIT");
            final FileElement f = a.getFiles().get(0);
            // The file path joins the library's Path property, the file's own Path and its name:
            // /lib/a/ + src/ + a.js; Size is read as a long.
            assertThat(List.of(f.getFileNode().getPath(), f.getSha256(), f.getSize())).containsExactly("/lib/a/src/a.js", "abc", 12L);
            final Component b = component(bom, DefaultCategory.UNDEFINED, "b");
            assertThat(b.getLicenses()).extracting(License::getSpdxId).containsExactlyInAnyOrder("MIT", "Apache-2.0");
            assertThat(b.getSnippets()).extracting(Snippet::getScaVersion).containsExactly("2.0");
        }
    }

    @Test
    void hlCsvZipIsRead() throws Exception {
        // with a dated CSV name its prefix ("app") is the root cut from framework paths; without, paths are kept
        for (String[] csvAndPath : List.of(new String[]{"app.Standard_20240101_1200_1.csv", "C:/w/app/package.json"},
                new String[]{"app_20240101_1200_1.csv", "C:/w/app/package.json"},
                new String[]{"app.csv", "package.json"})) {
            // hl.zip is rewritten on each pass with the same two CSV entries; only the main CSV
            // name and the framework path change.
            final Path zip = dir.resolve("hl.zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                out.putNextEntry(new ZipEntry(csvAndPath[0]));
                // The main CSV is semicolon-separated and lists two files by name, language, CRC
                // and SHA-256.
                out.write("Dat_FileName;Dat_Language;Dat_CRC;Dat_SHA256\nsrc/Main.java;java;1;aa\npackage.json;js;2;bb\n".getBytes());
                out.putNextEntry(new ZipEntry("framework.validated.csv"));
                // The framework row gives lodash with range ^4.17.0 and resolved version 4.17.20,
                // and its last field is the path of the file that declares it.
                out.write(("name;techno;deplvl;raw;min;max;module;\nlodash;js;1;^4.17.0;;;;4.17.20;;;;;;;;;" + csvAndPath[1]).getBytes());
            }
            final Bom bom = scan(HLCSV, zip, c -> { });
            // Every case expects the same paths, so "C:/w/app/package.json" must be cut to
            // /package.json when the dated name yields "app".
            assertThat(paths(bom)).containsExactly("/package.json", "/src/Main.java");
            assertThat(components(bom)).containsExactlyInAnyOrder("UNDEFINED/LOCAL/Not Scanned@ [2]", "UNDEFINED/LOCAL/lodash@4.17.20 [0]");
            final Snippet lodash = component(bom, DefaultCategory.UNDEFINED, "lodash").getSnippets().get(0);
            // The snippet must point at the /package.json file node, compared through its
            // toString.
            assertThat(List.of(lodash.getScaProject(), String.valueOf(lodash.getFromFile()))).as(csvAndPath[0])
                    .containsExactly("lodash.npm", "FileNode(FILE /package.json)");
        }
    }

    /**
     * Builds and saves a first BOM, adds new.txt, then scans twice: once against that saved BOM,
     * and once against the catalog after one of its components is added there.
     */
    @Test
    void previousBomAndCatalogMatching() throws Exception {
        final Path src = folder();
        final BomWizardConfiguration first = config(FILE, src);
        packages(PackageType.MAVEN, PackageType.NPM).accept(first);
        // writeBom stores the BOM and returns the vertex whose id the later steps use.
        final BomVertex saved = server.bean(BomWriter.class).writeBom(first, server.bean(BomCreator.class).create(first));

        write(src, "new.txt", "new");
        final Bom previous = scan(FILE, src, c -> {
            packages(PackageType.MAVEN, PackageType.NPM).accept(c);
            c.setUsePrevious(true);
            // The saved id goes through RequestUtils.encodeId, the form PreviousScanOptions takes.
            c.setPreviousOptions(new PreviousScanOptions(RequestUtils.encodeId(saved.getId())));
        });
        // What the saved BOM held comes back with source PREVIOUS, including its seven files under
        // Not Scanned; new.txt, absent from it, is the only file of a LOCAL Not Found.
        assertThat(components(previous)).containsExactlyInAnyOrder("UNDEFINED/PREVIOUS/Not Scanned@ [7]", "UNDEFINED/LOCAL/Not Found@ [1]",
                "UNDEFINED/PREVIOUS/com.google:guava@32.1 [0]", "UNDEFINED/PREVIOUS/junit:junit@4.13 [0]",
                "UNDEFINED/PREVIOUS/org.slf4j:slf4j@2.0 [0]", "UNDEFINED/PREVIOUS/lodash@4.17.20 [0]");

        // The saved lodash component is found through the DAO and added to the catalog by its id.
        server.bean(CatalogWriter.class).addComponentToCatalog(server.bean(ComponentDao.class).findBomComponents(saved.getId())
                .stream().filter(c -> c.getName().equals("lodash")).findFirst().orElseThrow().getId());
        final Bom catalog = scan(FILE, src, c -> {
            packages(PackageType.NPM).accept(c);
            c.setUseCatalog(true);
        });
        // With only NPM and the catalog in use, lodash comes from CATALOG and links to the catalog
        // entry, and all eight files (the first seven plus new.txt) fall under Not Found.
        assertThat(components(catalog)).containsExactlyInAnyOrder("UNDEFINED/CATALOG/lodash@4.17.20 [0]", "UNDEFINED/LOCAL/Not Found@ [8]");
        assertThat(component(catalog, DefaultCategory.UNDEFINED, "lodash").getLinkedComponentId()).isNotBlank();
    }
}
