/*
 * Runs BOM exports end to end on a test server and checks each output format. A listener on the
 * build and export executors completes one future per task id when a task finishes, and the
 * helpers start a task and then block on that future. The BOM every test uses is built once,
 * beforehand, from a CycloneDX file written into a temporary folder. The round-trip test builds
 * further BOMs from exported files and compares their stored content with the first BOM. One test
 * holds the export executor inside a task update to check that a second export is refused
 * meanwhile.
 */
package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.model.export.BomExportBaseView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportMonitorView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.model.request.BomExportRequest;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.transformer.Exports;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.util.exception.ExecutorBusyException;
import com.brinorix.sca.scar.server.util.task.Task;
import com.brinorix.sca.scar.server.util.task.TaskEventListener;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.scar.server.vulnerability.model.ScoreView;
import com.brinorix.sca.scar.server.vulnerability.model.request.VulnerabilityCreateRequest;
import com.brinorix.sca.scar.server.vulnerability.service.VulnerabilityService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * BOM export in each format, from a BOM built through BomTaskService out of a CycloneDX file the test writes;
 * the file is taken as the finish_bom_export event carries it (Exports.base of the finished task).
 */
class BomExportTest {

    /**
     * The five category names in lower case; categoriesLeftOutStayOut instead passes "OpenSource"
     * and still expects alpha, whose category is OPENSOURCE, to be exported.
     */
    private static final List<String> ALL = List.of("opensource", "undefined", "sandbox", "proprietary", "excluded");

    /**
     * Two library components. Alpha (MIT, OPENSOURCE, languages "Java, C") holds Alpha.java, which
     * has a 64-character SHA-256 hash and a Path property, and alpha is affected by
     * CVE-2021-44228. Beta (GPL-2.0-only, PROPRIETARY) holds beta.c, which is given no licence or
     * hash.
     */
    private static final String INPUT = "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"1.5\",\"version\":1,\"components\":["
            + "{\"type\":\"library\",\"bom-ref\":\"alpha\",\"name\":\"alpha\",\"version\":\"1.0\","
            + "\"licenses\":[{\"license\":{\"id\":\"MIT\"}}],"
            + "\"properties\":[{\"name\":\"Category\",\"value\":\"OPENSOURCE\"},{\"name\":\"Languages\",\"value\":\"Java, C\"}],"
            + "\"components\":[{\"type\":\"file\",\"name\":\"Alpha.java\",\"licenses\":[{\"license\":{\"id\":\"MIT\"}}],"
            + "\"hashes\":[{\"alg\":\"SHA-256\",\"content\":\"" + "a".repeat(64) + "\"}],"
            + "\"properties\":[{\"name\":\"Path\",\"value\":\"/alpha/src/\"}]}]},"
            + "{\"type\":\"library\",\"bom-ref\":\"beta\",\"name\":\"beta\",\"version\":\"2.0\","
            + "\"licenses\":[{\"license\":{\"id\":\"GPL-2.0-only\"}}],"
            + "\"properties\":[{\"name\":\"Category\",\"value\":\"PROPRIETARY\"}],"
            + "\"components\":[{\"type\":\"file\",\"name\":\"beta.c\"}]}],"
            + "\"vulnerabilities\":[{\"id\":\"CVE-2021-44228\",\"affects\":[{\"ref\":\"alpha\"}]}]}";

    /**
     * Futures of finished tasks, keyed by task id. done() creates them through computeIfAbsent, so
     * the listener and the waiting test meet on one future whichever asks first, and a task that
     * ends before the test starts waiting is not lost.
     */
    private static final Map<String, CompletableFuture<Task>> DONE = new ConcurrentHashMap<>();

    private static ScarTestServer server;
    private static Path folder;
    private static String bomId;

    @BeforeAll
    static void start() throws Exception {
        server = ScarTestServer.start();
        TaskEventListener listener = new TaskEventListener() {
            public <T extends Task> void finish(T task) {
                // Any task that is not a BomBuild is cast to BomExport, so this listener suits
                // only the two executors it is added to.
                done(task instanceof BomBuild ? ((BomBuild) task).getId() : ((BomExport) task).getId()).complete(task);
            }

            public <T extends Task> void update(T task) { }

            public void updateExecutorStatus(boolean busy) { }
        };
        executor("bomBuildSCArExecutor").addListener(listener);
        executor("bomExportSCArExecutor").addListener(listener);
        // the vulnerability the input names is known to the database, so the import asks no data API
        VulnerabilityCreateRequest vulnerability = new VulnerabilityCreateRequest();
        vulnerability.setVulId("CVE-2021-44228");
        vulnerability.setDescription("remote code execution");
        vulnerability.setPublished(1639094400000L);
        vulnerability.setCwes(List.of("CWE-502"));
        vulnerability.setReferences(List.of("https://example.org/CVE-2021-44228"));
        vulnerability.setScoreV3(new ScoreView("CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:C/C:H/I:H/A:H", 10.0, 3.9, 6.0));
        server.bean(VulnerabilityService.class).createVulnerability(vulnerability);
        // Holds the input file and, in the round-trip test, each exported document under the
        // exporter's own filename.
        folder = Files.createTempDirectory("bom-input");
        // Built once; every test exports from this BOM, whose id is kept in the encoded API form.
        bomId = build(Files.writeString(folder.resolve("input.json"), INPUT));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void xlsx() throws Exception {
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("xlsx", ALL).getData()))) {
            FilesUtils fU = server.bean(FilesUtils.class);
            // Six sheets in all. Four are looked up by the translated names that FilesUtils.t
            // gives, so the test follows the translation table rather than fixed text.
            assertThat(workbook.getNumberOfSheets()).isEqualTo(6);
            assertThat(text(workbook.getSheet(fU.t("scar_export_components")))).contains("alpha", "beta", "OPENSOURCE");
            assertThat(text(workbook.getSheet(fU.t("scar_export_files")))).contains("Alpha.java", "beta.c");
            assertThat(text(workbook.getSheet(fU.t("scar_export_vulnerabilities")))).contains("CVE-2021-44228");
            assertThat(text(workbook.getSheet(fU.t("scar_export_licenses")))).contains("MIT", "GPL-2.0-only");
        }
    }

    @Test
    void docx() throws Exception {
        BomExportBaseView view = export("docx", ALL);
        assertThat(view.getFilename()).endsWith("_bom.docx");
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(view.getData()))) {
            FilesUtils fU = server.bean(FilesUtils.class);
            String text = new XWPFWordExtractor(document).getText();
            assertThat(text).contains(fU.t("scar_export_first_page_text"), fU.t("scar_export_bom_infos"),
                    fU.t("scar_export_components_kpis"), fU.t("scar_export_comp_details"),
                    fU.t("scar_export_components_vulnerabilities"), fU.t("scar_export_components_licenses"),
                    "alpha", "beta", "CVE-2021-44228", "GPL-2.0-only");
            assertThat(document.getHeaderList()).isNotEmpty();
            assertThat(document.getFooterList()).isNotEmpty();
        }
    }

    /** The CycloneDX scanner imports the exported document back into a BOM equal to the first one. */
    @ParameterizedTest
    @ValueSource(strings = {"cyclone_dx_json", "cyclone_dx_xml"})
    void cycloneDxRoundTrip(String format) throws Exception {
        BomExportBaseView view = export(format, ALL);
        String document = new String(view.getData());
        // The JSON check expects the pretty-printed " : " spacing after specVersion, and the XML
        // check expects the 1.5 schema namespace, so both pin spec version 1.5, as in the input.
        assertThat(document).contains(format.endsWith("json") ? "\"specVersion\" : \"1.5\"" : "cyclonedx.org/schema/bom/1.5");
        Path exported = Files.write(folder.resolve(view.getFilename()), view.getData());
        // The re-imported BOM's content must equal the original's, and both must be exactly these
        // two lines, so a field lost on export shows up as a different line. Alpha's "Java, C"
        // reads [C, Java] because content sorts the languages.
        assertThat(content(build(exported))).isEqualTo(content(bomId)).containsExactly(
                "alpha|[1.0]|OPENSOURCE|[C, Java]|[MIT]|[CVE-2021-44228]|[Alpha.java]",
                "beta|[2.0]|PROPRIETARY|[]|[GPL-2.0-only]|[]|[beta.c]");
    }

    @Test
    void categoriesLeftOutStayOut() throws Exception {
        List<String> open = List.of("OpenSource");
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("xlsx", open).getData()))) {
            // The first two sheets are read by index and their text is joined. "beta" also matches
            // "beta.c", so one doesNotContain rules out both beta and its file.
            String components = text(workbook.getSheetAt(0)) + text(workbook.getSheetAt(1));
            assertThat(components).contains("alpha", "Alpha.java").doesNotContain("beta");
        }
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(export("docx", open).getData()))) {
            assertThat(new XWPFWordExtractor(document).getText()).contains("alpha").doesNotContain("beta");
        }
        String cdx = new String(export("cyclone_dx_json", open).getData());
        assertThat(cdx).contains("\"alpha\"").doesNotContain("\"beta\"", "beta.c");
    }

    /** A second export is refused while the exporter (one at a time) runs the first. */
    @Test
    void exportRefusedWhileExporterBusy() throws Exception {
        BomTaskService service = server.bean(BomTaskService.class);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        // This listener stays on the executor after the test. Its update signals that the export
        // is running, then holds the executor thread until release is counted down. Once release
        // is zero, later updates pass at once, so the other tests' exports are not held.
        executor("bomExportSCArExecutor").addListener(new TaskEventListener() {
            public <T extends Task> void finish(T task) { }

            public <T extends Task> void update(T task) {
                running.countDown();
                try {
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void updateExecutorStatus(boolean busy) { }
        });
        String first = service.createBomExportTask(bomId, request("xlsx", ALL));
        try {
            // Waits for the first export's first update, so the executor is known to be busy
            // before its state is checked.
            assertThat(running.await(60, TimeUnit.SECONDS)).isTrue();
            assertThat(service.getBomExportExecutor().isAvailable()).isFalse();
            assertThat(((BomExportMonitorView) service.getBomExportTask(first)).getPhase()).isNotNull();
            assertThrows(ExecutorBusyException.class, () -> service.createBomExportTask(bomId, request("docx", ALL)));
        } finally {
            release.countDown();
        }
        // After release, the first export finishes with success and the executor becomes available
        // again, so the refusal came only from the running task.
        assertThat(Exports.base((BomExport) done(first).get(120, TimeUnit.SECONDS)).isSuccess()).isTrue();
        assertThat(service.getBomExportExecutor().isAvailable()).isTrue();
    }

    private static BomExportRequest request(String format, List<String> categories) {
        BomExportRequest request = new BomExportRequest();
        request.setExportFormat(format);
        request.setExportData("full");
        request.setExportCategories(categories);
        return request;
    }

    /**
     * Starts an export of bomId, waits up to 120 seconds for its finish event, requires success,
     * and returns the view holding the filename and the file bytes.
     */
    private static BomExportBaseView export(String format, List<String> categories) throws Exception {
        String id = server.bean(BomTaskService.class).createBomExportTask(bomId, request(format, categories));
        BomExportBaseView view = Exports.base((BomExport) done(id).get(120, TimeUnit.SECONDS));
        assertThat(view.isSuccess()).isTrue();
        return view;
    }

    /** Builds a BOM from a CycloneDX file as BomResource does, and returns its id as the API gives it. */
    private static String build(Path file) throws Exception {
        BomBuildRequest request = new BomBuildRequest();
        request.setProduct("product");
        request.setProject(file.getFileName().toString());
        request.setVersion("1");
        request.setLicensePolicy("LP1");
        BomBuildRequest.SourceConfiguration source = new BomBuildRequest.SourceConfiguration();
        source.setType("CYCLONE_DX");
        // The source file id is the file's path, encoded as URL-safe Base64.
        source.setFileId(Normalizes.encodeBase64URL(file.toString()));
        request.setSource(source);
        String id = server.bean(BomTaskService.class).createBomBuildTask(request);
        BomBuild build = (BomBuild) done(id).get(120, TimeUnit.SECONDS);
        // orElseThrow fails the test if the build produced no BOM; the id is encoded the same way
        // that content() decodes it.
        return RequestUtils.encodeId(build.getBuilt().orElseThrow().getId());
    }

    /** What a BOM holds: each component with its versions, category, languages, licences, vulnerabilities and files. */
    private static Set<String> content(String id) {
        FileDao files = server.bean(FileDao.class);
        return server.bean(ComponentDao.class).findBomComponents(RequestUtils.decodeId(id)).stream()
                .map(c -> String.join("|", c.getName(), new TreeSet<>(c.getVersions()).toString(), c.getCategory(),
                        new TreeSet<>(c.getLanguages()).toString(),
                        c.getLicenses().stream().map(LicenseVertex::getSpdxId).sorted().collect(Collectors.toList()).toString(),
                        c.getVulnerabilities().stream().map(VulnerabilityVertex::getVId).sorted().collect(Collectors.toList()).toString(),
                        files.findByComponentWithLicense(c.getId()).stream().map(f -> f.getName()).sorted().collect(Collectors.toList()).toString()))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static String text(Sheet sheet) {
        StringBuilder text = new StringBuilder();
        // Appends each cell's string form followed by a tab, row after row, so contains checks
        // match cell text across the whole sheet.
        sheet.forEach(row -> row.forEach(cell -> text.append(cell).append('\t')));
        return text.toString();
    }

    private static CompletableFuture<Task> done(String id) {
        return DONE.computeIfAbsent(id, k -> new CompletableFuture<>());
    }

    /**
     * The bean is looked up by name as a raw TaskExecutor, hence the unchecked cast to
     * TaskExecutor<Task>.
     */
    @SuppressWarnings("unchecked")
    private static TaskExecutor<Task> executor(String name) {
        return server.context().getBean(name, TaskExecutor.class);
    }
}
