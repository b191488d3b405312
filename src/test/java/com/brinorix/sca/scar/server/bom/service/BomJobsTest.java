package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.bom.exception.BomNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.KpisNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.ProductNotFoundException;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.CategoryView;
import com.brinorix.sca.scar.server.bom.model.NameFilter;
import com.brinorix.sca.scar.server.bom.model.NodeView;
import com.brinorix.sca.scar.server.bom.model.request.ChangeComponentsCategoryRequest;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.global.model.FieldSelector;
import com.brinorix.sca.scar.server.global.service.GlobalService;
import com.brinorix.sca.scar.server.kpi.service.RecomputeService;
import com.brinorix.sca.scar.server.license.model.request.PolicyCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyTemplate;
import com.brinorix.sca.scar.server.license.service.LicensePolicyService;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.RequestUtils;

import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.model.request.BomPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.ScannerPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.TablePreferencesRequest;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * BOM storage and browsing through the services, on BOMs built from folders written here:
 * A is only read, B is edited (category, policy, review step), C is deleted.
 */
class BomJobsTest {

    private static final String MISSING = RequestUtils.encodeId("#23:999");

    private static ScarTestServer server;
    private static BomService boms;
    private static BomView a;
    private static BomView b;
    private static BomView c;

    @BeforeAll
    static void start() throws Exception {
        server = ScarTestServer.start();
        boms = server.bean(BomService.class);
        a = TestBoms.build(server, "shop", "web", "1.0", TestBoms.folder(
                Map.of("src/a.js", "a", "src/b.js", "b", "lib/c.java", "c", "README.txt", "r"), "left-pad", "lodash"));
        b = TestBoms.build(server, "shop", "web", "2.0", TestBoms.folder(Map.of("x.js", "x"), "left-pad", "lodash"));
        c = TestBoms.build(server, "gone", "tmp", "0.1", TestBoms.folder(Map.of("y.js", "y")));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void buildWritesBomUnderProductProjectVersionWithKpis() {
        final BomView view = boms.getBom(a.getId());
        assertThat(view.getProduct().getName()).isEqualTo("shop");
        assertThat(view.getProject().getName()).isEqualTo("web");
        assertThat(view.getVersion().getName()).isEqualTo("1.0");
        assertThat(view.getLicensePolicy().getName()).isEqualTo("LP1");
        assertThat(view.getStep()).isZero();
        // "Not Scanned" (the files) plus one component per npm package, all UNDEFINED
        final var kpis = boms.getKpis(a.getId());
        assertThat(kpis.getCounters().getComponents()).isEqualTo(3);
        assertThat(kpis.getCounters().getFiles()).isEqualTo(5);
        assertThat(kpis.getCounters().getSnippets()).isEqualTo(2);
        assertThat(longs(kpis.getComponentsByCategory())).isEqualTo(Map.of("UNDEFINED", 3L));
        assertThat(longs(kpis.getFilesTop10Extension())).containsEntry("js", 2L).containsEntry("json", 1L);
    }

    @Test
    void listsBomsAndLatest() {
        assertThat(boms.getAllBoms()).extracting(BomView::getId).contains(a.getId(), b.getId());
        final List<BomView> latest = server.bean(GlobalService.class).getLatestBoms(FieldSelector.CREATED);
        // the catalog is never among the latest BOMs, the newest comes first
        assertThat(latest).allSatisfy(v -> assertThat(v.getVersion()).isNotNull());
        assertThat(latest.get(0).getCreated()).isGreaterThanOrEqualTo(latest.get(latest.size() - 1).getCreated());
        final var global = server.bean(GlobalService.class).getGlobalKPIs();
        assertThat(global.getCountLicenses()).isEqualTo(10);
        assertThat(global.getCountBoms()).isGreaterThanOrEqualTo(2);
    }

    @Test
    void categoriesAndTheirComponents() {
        final List<CategoryView> categories = List.copyOf(boms.getCategories(a.getId()));
        // every default category is listed, the empty ones without counter
        assertThat(categories).extracting(CategoryView::getOriginalId)
                .containsExactlyInAnyOrder("OPENSOURCE", "PROPRIETARY", "EXCLUDED", "SANDBOX", "UNDEFINED");
        assertThat(categories).filteredOn(cv -> cv.getOriginalId().equals("UNDEFINED"))
                .singleElement().satisfies(cv -> assertThat(cv.getCounter().getComponents()).isEqualTo(3));
        assertThat(boms.getComponents(a.getId(), Normalizes.encodeBase64URL("UNDEFINED"), null))
                .extracting(ComponentView::getName).containsExactlyInAnyOrder("Not Scanned", "left-pad", "lodash");
        assertThat(boms.getComponents(a.getId(), Normalizes.encodeBase64URL("OPENSOURCE"), null)).isEmpty();
    }

    @Test
    void componentAndItsFiles() {
        final ComponentView notScanned = component(a, "Not Scanned");
        assertThat(boms.getComponent(a.getId(), notScanned.getId()).getName()).isEqualTo("Not Scanned");
        assertThat(boms.getComponentFiles(a.getId(), notScanned.getId())).extracting(NodeView::getName)
                .containsExactlyInAnyOrder("a.js", "b.js", "c.java", "README.txt", "package-lock.json");
        assertThat(component(a, "lodash").getVersions()).containsExactly("1.0.0");
    }

    @Test
    void folderTree() {
        final var root = boms.getRootNode(a.getId());
        assertThat(root.getName()).isEqualTo("/");
        final Map<String, NodeView> children = boms.getNodeChildren(a.getId(), root.getId()).stream()
                .collect(Collectors.toMap(NodeView::getName, n -> n));
        assertThat(children).containsOnlyKeys("src", "lib", "README.txt", "package-lock.json");
        assertThat(boms.getNodeChildren(a.getId(), children.get("src").getId())).extracting(NodeView::getName)
                .containsExactlyInAnyOrder("a.js", "b.js");
    }

    @Test
    void compliancesFollowTheBomPolicy() {
        assertThat(boms.getCompliances(a.getId())).hasSize(10)
                .filteredOn(l -> l.getSpdxId().equals("MIT")).singleElement()
                .satisfies(l -> assertThat(l.getCompliance()).hasToString("YES"));
    }

    @Test
    void patchCategoryPolicyAndReviewStep() throws Exception {
        final ChangeComponentsCategoryRequest change = new ChangeComponentsCategoryRequest();
        change.setComponentIds(List.of(component(b, "lodash").getId()));
        change.setCategory("OPENSOURCE");
        boms.updateComponentsCategory(b.getId(), change);
        assertThat(component(b, "lodash").getCategory()).isEqualTo("OPENSOURCE");
        // the KPIs are recomputed in the background: the category counts follow
        TestBoms.await(() -> longs(boms.getKpis(b.getId()).getComponentsByCategory())
                .equals(Map.of("UNDEFINED", 2L, "OPENSOURCE", 1L)));
        assertThat(boms.getComponents(b.getId(), Normalizes.encodeBase64URL("OPENSOURCE"), null))
                .extracting(ComponentView::getName).containsExactly("lodash");
        // an unknown category changes nothing
        change.setCategory("NOPE");
        assertThatThrownBy(() -> boms.updateComponentsCategory(b.getId(), change)).isInstanceOf(IllegalArgumentException.class);

        final PolicyCreateRequest create = new PolicyCreateRequest();
        create.setName("LP2");
        create.setTitle("All unknown");
        create.setPolicyTemplate(PolicyTemplate.fullBlank);
        final String policyId = server.bean(LicensePolicyService.class).createPolicy(create).getId();
        boms.updateLicensePolicy(b.getId(), policyId);
        assertThat(boms.getBom(b.getId()).getLicensePolicy().getName()).isEqualTo("LP2");
        assertThat(boms.getCompliances(b.getId())).filteredOn(l -> l.getSpdxId().equals("MIT")).singleElement()
                .satisfies(l -> assertThat(l.getCompliance()).hasToString("UNKNOWN"));

        boms.updateBomReviewStep(b.getId(), 2);
        assertThat(boms.getBom(b.getId()).getStep()).isEqualTo(2);
    }

    @Test
    void productsProjectsAndVersions() {
        final var products = server.bean(ProductService.class);
        final NameFilter filter = new NameFilter();
        filter.setName("shop");
        final var shop = List.copyOf(products.getProducts(filter));
        assertThat(shop).singleElement().satisfies(p -> assertThat(p.getName()).isEqualTo("shop"));
        final var projects = List.copyOf(products.getProjects(shop.get(0).getId(), null));
        assertThat(projects).singleElement().satisfies(p -> assertThat(p.getName()).isEqualTo("web"));
        assertThat(products.getProjectVersions(projects.get(0).getId())).extracting(v -> v.getName())
                .containsExactlyInAnyOrder("1.0", "2.0");
        filter.setName("sho");
        assertThat(products.getProducts(filter)).isEmpty();
        filter.setStrict(false);
        assertThat(products.getProducts(filter)).hasSize(1);
    }

    @Test
    void deleteUnlinksThenRemovesTheBomAndItsEmptyProduct() throws Exception {
        server.bean(BomTaskService.class).createBomDeleteTask(c.getId());
        TestBoms.await(() -> boms.getAllBoms().stream().noneMatch(v -> v.getId().equals(c.getId()))
                && server.bean(ProductService.class).getProducts(null).stream().noneMatch(p -> p.getName().equals("gone")));
        assertThatThrownBy(() -> boms.getKpis(c.getId())).isInstanceOf(KpisNotFoundException.class);
    }

    @Test
    void recomputeKpisAndExecutors() throws Exception {
        final var tasks = server.bean(BomTaskService.class);
        assertThat(tasks.getBomBuildExecutor()).extracting("available").isEqualTo(true);
        assertThat(tasks.getBomBuildTasks()).isEmpty();
        assertThatThrownBy(() -> tasks.getBomBuildTask("nope")).isInstanceOf(NoSuchElementException.class);

        assertThat(server.bean(RecomputeService.class).recomputeBasicKpi(a.getId())).isNotBlank();
        TestBoms.await(() -> boms.getKpis(a.getId()).getCounters().getComponents() == 3L);
    }

    @Test
    void preferencesAreReadAndSavedUnderTheHome() throws Exception {
        final PreferencesService prefs = server.bean(PreferencesService.class);
        assertThat(prefs.getReviewSteps()).extracting(ReviewStep::getName)
                .containsExactly("created", "to be reviewed", "under review", "reviewed", "archived");
        assertThat(prefs.findReviewStep(2)).map(ReviewStep::getName).contains("under review");

        assertThat(prefs.getTablePreferences("bom_components").getColumns()).contains("NAME", "FILES");
        final TablePreferencesRequest table = new TablePreferencesRequest();
        table.setRowsPerPage(50);
        table.setColumns(List.of("name", "extension", "path", "sha256"));
        prefs.updateTablePreferences("BOM_FILES", table);
        assertThat(prefs.getTablePreferences("bom_files").getRowsPerPage()).isEqualTo(50);
        table.setColumns(List.of("name", "extension"));
        assertThatThrownBy(() -> prefs.updateTablePreferences("BOM_FILES", table)).isInstanceOf(IllegalArgumentException.class);
        assertThat(prefs.getTablePreferences("BOM_FILES").getColumns()).containsExactly("NAME", "EXTENSION", "PATH", "SHA256");

        final BomPreferencesRequest bom = new BomPreferencesRequest();
        bom.setMoveMergedComponents(true);
        prefs.updateBomPreferences("catalog", bom);
        assertThat(prefs.getBomPreferences("CATALOG").isMoveMergedComponents()).isTrue();
        assertThat(prefs.getBomPreferences("boms").isMoveMergedComponents()).isFalse();
        assertThatThrownBy(() -> prefs.getBomPreferences("other")).isInstanceOf(IllegalArgumentException.class);

        final ScannerPreferencesRequest scanner = new ScannerPreferencesRequest();
        scanner.setRootFolderId("cm9vdA");
        prefs.updateScannerPreferences(scanner);
        assertThat(prefs.getScannerPreferences().getRootFolderId()).isEqualTo("cm9vdA");

        final Path saved = server.home().resolve("preferences");
        assertThat(Files.readString(saved.resolve("tables.json"))).contains("SHA256");
        assertThat(Files.readString(saved.resolve("boms.json"))).contains("CATALOG");
        assertThat(Files.readString(saved.resolve("scanners.json"))).contains("cm9vdA");
    }

    @Test
    void missingIdAnswersNotFound() {
        assertThatThrownBy(() -> boms.getBom(MISSING)).isInstanceOf(BomNotFoundException.class);
        assertThatThrownBy(() -> boms.getKpis(MISSING)).isInstanceOf(KpisNotFoundException.class);
        assertThatThrownBy(() -> server.bean(RecomputeService.class).recomputeBasicKpi(MISSING)).isInstanceOf(BomNotFoundException.class);
        assertThatThrownBy(() -> server.bean(ProductService.class).getProduct(MISSING)).isInstanceOf(ProductNotFoundException.class);
        assertThatThrownBy(() -> server.bean(BomTaskService.class).createBomDeleteTask(MISSING)).isInstanceOf(NoSuchElementException.class);
    }

    static Map<String, Long> longs(final Map<String, Number> kpi) {
        return kpi.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().longValue()));
    }

    private static ComponentView component(final BomView bom, final String name) {
        return boms.getComponents(bom.getId(), null).stream().filter(cv -> cv.getName().equals(name)).findFirst().orElseThrow();
    }
}
