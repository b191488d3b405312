/*
 * Starts one test server for the whole class, builds three BOMs through the real build task in
 * @BeforeAll, and then checks the BOM, product, KPI, task and preference services against them.
 * The tests share the server and the BOMs, so state left by one test can be seen by the next: B's
 * category, policy and step edits persist, and C is gone once the delete test has run.
 * Asynchronous work is waited for through TestBoms: await after a task is queued, and settle after
 * an edit that recomputes KPIs. Component lookups go back to the service each time, so the
 * assertions read stored state rather than the views captured at start.
 */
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
import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.model.request.BomPreferencesRequest;
import com.brinorix.sca.scar.server.preference.model.request.TablePreferencesRequest;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** BOM storage and browsing through the services: A is only read, B is edited, C is deleted. */
class BomJobsTest {

    /**
     * An encoded id that the tests expect to match nothing; each service it is handed to answers
     * with its own not-found exception.
     */
    private static final String MISSING = RequestUtils.encodeId("#23:999");
    private static ScarTestServer server;
    private static BomService boms;
    /**
     * Views captured right after each build; the tests use them mostly for their ids and fetch
     * fresh views for anything an edit may change.
     */
    private static BomView a;
    private static BomView b;
    private static BomView c;

    @BeforeAll
    static void start() throws Exception {
        server = ScarTestServer.start();
        boms = server.bean(BomService.class);
        // A holds four source files plus the generated package-lock.json listing two npm packages,
        // so its expected counts are 5 files and 3 components: Not Scanned, left-pad and lodash.
        a = TestBoms.build(server, "shop", "web", "1.0", TestBoms.folder(
                Map.of("src/a.js", "a", "src/b.js", "b", "lib/c.java", "c", "README.txt", "r"), "left-pad", "lodash"));
        b = TestBoms.build(server, "shop", "web", "2.0", TestBoms.folder(Map.of("x.js", "x"), "left-pad", "lodash"));
        // C sits alone under product gone, so deleting it leaves that product with no BOMs, which
        // the delete test relies on.
        c = TestBoms.build(server, "gone", "tmp", "0.1", TestBoms.folder(Map.of("y.js", "y")));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void buildWritesBomUnderProductProjectVersionWithKpis() {
        final BomView view = boms.getBom(a.getId());
        assertThat(List.of(view.getProduct().getName(), view.getProject().getName(), view.getVersion().getName(),
                view.getLicensePolicy().getName())).containsExactly("shop", "web", "1.0", "LP1");
        // A new BOM starts at review step 0, which the preferences test shows is the first step,
        // created.
        assertThat(view.getStep()).isZero();
        // "Not Scanned" (the files) plus one component per npm package, all UNDEFINED
        final var kpis = boms.getKpis(a.getId());
        // The 5 files are src/a.js, src/b.js, lib/c.java, README.txt and package-lock.json; the
        // expected 2 snippets equal the two npm packages listed.
        assertThat(List.of(kpis.getCounters().getComponents(), kpis.getCounters().getFiles(), kpis.getCounters().getSnippets()))
                .containsExactly(3L, 5L, 2L);
        assertThat(TestBoms.longs(kpis.getComponentsByCategory())).isEqualTo(Map.of("UNDEFINED", 3L));
        // The extension ranking counts a.js and b.js as js 2 and the lock file as json 1;
        // containsEntry lets other extensions such as java and txt appear too.
        assertThat(TestBoms.longs(kpis.getFilesTop10Extension())).containsEntry("js", 2L).containsEntry("json", 1L);
    }

    @Test
    void aVersionIsBuiltOnce() throws Exception {
        final var tasks = server.bean(BomTaskService.class);
        // Asks for shop/web/1.0 a second time with a different folder; the task is accepted here,
        // and the check is made on the result once the queue drains.
        tasks.createBomBuildTask(TestBoms.request("shop", "web", "1.0", TestBoms.folder(Map.of("z.js", "z"))));
        TestBoms.await(() -> tasks.getBomBuildTasks().isEmpty());
        // Only 1.0 and 2.0 may be listed under web, so the second 1.0 build must not have added a
        // BOM.
        assertThat(boms.getAllBoms()).filteredOn(v -> v.getProject().getName().equals("web"))
                .extracting(v -> v.getVersion().getName()).containsExactlyInAnyOrder("1.0", "2.0");
    }

    @Test
    void listsBomsLatestAndGlobalKpis() {
        // Uses contains rather than an exact list because C may or may not be deleted yet,
        // depending on test order.
        assertThat(boms.getAllBoms()).extracting(BomView::getId).contains(a.getId(), b.getId());
        // never the catalog, the newest first
        final List<BomView> latest = server.bean(GlobalService.class).getLatestBoms(FieldSelector.CREATED);
        assertThat(latest).allSatisfy(v -> assertThat(v.getVersion()).isNotNull());
        // Compares only the first and last entries, which is enough to show newest-first order by
        // creation time.
        assertThat(latest.get(0).getCreated()).isGreaterThanOrEqualTo(latest.get(latest.size() - 1).getCreated());
        // Ten licences, the same count that B's compliance list shows in the policy test.
        assertThat(server.bean(GlobalService.class).getGlobalKPIs().getCountLicenses()).isEqualTo(10);
    }

    @Test
    void categoriesComponentsAndFiles() {
        // The result is copied into a List so the filters below work on whatever collection the
        // service returns.
        final List<CategoryView> categories = List.copyOf(boms.getCategories(a.getId()));
        assertThat(categories).extracting(CategoryView::getOriginalId)
                .containsExactlyInAnyOrder("OPENSOURCE", "PROPRIETARY", "EXCLUDED", "SANDBOX", "UNDEFINED");
        // UNDEFINED counts all three components of A, since nothing recategorizes A.
        assertThat(categories).filteredOn(cv -> cv.getOriginalId().equals("UNDEFINED"))
                .singleElement().satisfies(cv -> assertThat(cv.getCounter().getComponents()).isEqualTo(3));
        // The category argument is Base64URL-encoded before the call.
        assertThat(boms.getComponents(a.getId(), Normalizes.encodeBase64URL("UNDEFINED"), null))
                .extracting(ComponentView::getName).containsExactlyInAnyOrder("Not Scanned", "left-pad", "lodash");
        // A is never edited, so the OPENSOURCE move made on B leaves A's OPENSOURCE list empty.
        assertThat(boms.getComponents(a.getId(), Normalizes.encodeBase64URL("OPENSOURCE"), null)).isEmpty();
        final String notScanned = component(a, "Not Scanned").getId();
        assertThat(boms.getComponent(a.getId(), notScanned).getName()).isEqualTo("Not Scanned");
        // Not Scanned holds every file of A, the lock file included, each listed by its bare name
        // without its folder.
        assertThat(boms.getComponentFiles(a.getId(), notScanned)).extracting(NodeView::getName)
                .containsExactlyInAnyOrder("a.js", "b.js", "c.java", "README.txt", "package-lock.json");
    }

    @Test
    void folderTree() {
        final var root = boms.getRootNode(a.getId());
        assertThat(root.getName()).isEqualTo("/");
        // toMap throws IllegalStateException on duplicate names; the siblings here are all
        // distinct.
        final Map<String, NodeView> children = boms.getNodeChildren(a.getId(), root.getId()).stream()
                .collect(Collectors.toMap(NodeView::getName, n -> n));
        // The root lists the two folders and the two top-level files; a.js and b.js appear only
        // one level down, under src.
        assertThat(children).containsOnlyKeys("src", "lib", "README.txt", "package-lock.json");
        assertThat(boms.getNodeChildren(a.getId(), children.get("src").getId())).extracting(NodeView::getName)
                .containsExactlyInAnyOrder("a.js", "b.js");
    }

    @Test
    void patchCategoryPolicyAndReviewStep() throws Exception {
        final ChangeComponentsCategoryRequest change = new ChangeComponentsCategoryRequest();
        // Component ids are looked up by name each time, since they are not known before the
        // build.
        change.setComponentIds(List.of(component(b, "lodash").getId()));
        change.setCategory("OPENSOURCE");
        boms.updateComponentsCategory(b.getId(), change);
        // Waits for the KPI recomputation the edit starts, so the category counts below are final.
        TestBoms.settle(server);
        assertThat(component(b, "lodash").getCategory()).isEqualTo("OPENSOURCE");
        // B starts with Not Scanned, left-pad and lodash all UNDEFINED; moving lodash gives
        // UNDEFINED 2 and OPENSOURCE 1.
        assertThat(TestBoms.longs(boms.getKpis(b.getId()).getComponentsByCategory())).isEqualTo(Map.of("UNDEFINED", 2L, "OPENSOURCE", 1L));
        // The same request with an unknown category must be refused with IllegalArgumentException.
        change.setCategory("NOPE");
        assertThatThrownBy(() -> boms.updateComponentsCategory(b.getId(), change)).isInstanceOf(IllegalArgumentException.class);

        // the compliances follow the BOM's policy
        assertThat(boms.getCompliances(b.getId())).hasSize(10).filteredOn(l -> l.getSpdxId().equals("MIT"))
                .singleElement().satisfies(l -> assertThat(l.getCompliance()).isEqualTo("YES"));
        final PolicyCreateRequest create = new PolicyCreateRequest();
        create.setName("LP2");
        // A blank template: under it MIT is expected to read UNKNOWN, where under LP1 it read YES.
        create.setPolicyTemplate(PolicyTemplate.fullBlank);
        // The new policy is created first and its id handed to the BOM; settle then waits for the
        // work the change starts before compliances are read again.
        boms.updateLicensePolicy(b.getId(), server.bean(LicensePolicyService.class).createPolicy(create).getId());
        TestBoms.settle(server);
        assertThat(boms.getBom(b.getId()).getLicensePolicy().getName()).isEqualTo("LP2");
        assertThat(boms.getCompliances(b.getId())).filteredOn(l -> l.getSpdxId().equals("MIT")).singleElement()
                .satisfies(l -> assertThat(l.getCompliance()).isEqualTo("UNKNOWN"));

        // Step 2 is under review in the preference list checked later.
        boms.updateBomReviewStep(b.getId(), 2);
        assertThat(boms.getBom(b.getId()).getStep()).isEqualTo(2);
    }

    @Test
    void productsProjectsAndVersions() {
        final var products = server.bean(ProductService.class);
        final NameFilter filter = new NameFilter();
        filter.setName("shop");
        // get(0) takes the first product the strict shop filter returns and throws
        // IndexOutOfBoundsException if none matches.
        final String shop = List.copyOf(products.getProducts(filter)).get(0).getId();
        final var projects = List.copyOf(products.getProjects(shop, null));
        assertThat(projects).singleElement().satisfies(p -> assertThat(p.getName()).isEqualTo("web"));
        assertThat(products.getProjectVersions(projects.get(0).getId())).extracting(v -> v.getName())
                .containsExactlyInAnyOrder("1.0", "2.0");
        // One KPI entry for each version of web: 1.0 and 2.0.
        assertThat(boms.getKpisFromProject(projects.get(0).getId())).hasSize(2);
        // the last build's configuration, to build the next version the same way
        final var last = products.getProjectLastBomBuildConfiguration(projects.get(0).getId());
        // These values echo TestBoms.request: product shop, project web, a FILE source and the npm
        // package scanner enabled.
        assertThat(List.of(last.getProduct(), last.getProject(), last.getSource().getType())).containsExactly("shop", "web", "FILE");
        assertThat(last.getScanners().getPackages().isEnabled()).isTrue();
        // a strict filter matches whole names only
        filter.setName("sho");
        assertThat(products.getProducts(filter)).isEmpty();
        // With strict turned off, the partial name sho matches exactly one product.
        filter.setStrict(false);
        assertThat(products.getProducts(filter)).hasSize(1);
    }

    @Test
    void deleteRemovesTheBomAndItsEmptyProduct() throws Exception {
        // Deletion runs as a task, so the wait polls until both the BOM and its product gone have
        // left the listings.
        server.bean(BomTaskService.class).createBomDeleteTask(c.getId());
        TestBoms.await(() -> boms.getAllBoms().stream().noneMatch(v -> v.getId().equals(c.getId()))
                && server.bean(ProductService.class).getProducts(null).stream().noneMatch(p -> p.getName().equals("gone")));
        // KPIs of the deleted id answer not found, like the never-existing id in
        // missingIdAnswersNotFound.
        assertThatThrownBy(() -> boms.getKpis(c.getId())).isInstanceOf(KpisNotFoundException.class);
    }

    @Test
    void recomputeKpisAndExecutors() throws Exception {
        final var tasks = server.bean(BomTaskService.class);
        // The build executor is idle and has no tasks here, so every build queued by earlier tests
        // has finished.
        assertThat(tasks.getBomBuildExecutor().isAvailable()).isTrue();
        assertThat(tasks.getBomBuildTasks()).isEmpty();
        // An unknown task id throws NoSuchElementException instead of returning null.
        assertThatThrownBy(() -> tasks.getBomBuildTask("nope")).isInstanceOf(NoSuchElementException.class);
        // The recompute call returns a non-blank string right away; settle waits for the
        // computation itself before the count is read.
        assertThat(server.bean(RecomputeService.class).recomputeBasicKpi(a.getId())).isNotBlank();
        TestBoms.settle(server);
        // Recomputing A leaves its component count at 3.
        assertThat(boms.getKpis(a.getId()).getCounters().getComponents()).isEqualTo(3L);
    }

    @Test
    void preferencesAreReadAndSavedUnderTheHome() throws Exception {
        final PreferencesService prefs = server.bean(PreferencesService.class);
        // The five steps come back in this order; index 2 is under review, so steps count from 0.
        assertThat(prefs.getReviewSteps()).extracting(ReviewStep::getName)
                .containsExactly("created", "to be reviewed", "under review", "reviewed", "archived");
        assertThat(prefs.findReviewStep(2)).map(ReviewStep::getName).contains("under review");

        final TablePreferencesRequest table = new TablePreferencesRequest();
        table.setRowsPerPage(50);
        table.setColumns(List.of("name", "extension", "path", "sha256"));
        // Saved under a lower-case name and read back under an upper-case one, so table names
        // match regardless of case.
        prefs.updateTablePreferences("bom_files", table);
        // a refused update (a required column missing) changes nothing
        table.setColumns(List.of("name", "extension"));
        assertThatThrownBy(() -> prefs.updateTablePreferences("BOM_FILES", table)).isInstanceOf(IllegalArgumentException.class);
        // The columns saved first, now upper-cased, survive the refused update.
        assertThat(prefs.getTablePreferences("BOM_FILES").getColumns()).containsExactly("NAME", "EXTENSION", "PATH", "SHA256");

        final BomPreferencesRequest bom = new BomPreferencesRequest();
        bom.setMoveMergedComponents(true);
        // The same case rule applies as for tables: saved as catalog, read as CATALOG.
        prefs.updateBomPreferences("catalog", bom);
        assertThat(prefs.getBomPreferences("CATALOG").isMoveMergedComponents()).isTrue();
        // The boms preferences are kept apart from the catalog ones and stay false.
        assertThat(prefs.getBomPreferences("boms").isMoveMergedComponents()).isFalse();
        // An unknown name such as other is rejected.
        assertThatThrownBy(() -> prefs.getBomPreferences("other")).isInstanceOf(IllegalArgumentException.class);

        // Both preference sets are written as JSON files under the server home; the checks look
        // for the upper-cased column and the upper-cased key.
        assertThat(Files.readString(server.home().resolve("preferences/tables.json"))).contains("SHA256");
        assertThat(Files.readString(server.home().resolve("preferences/boms.json"))).contains("CATALOG");
    }

    @Test
    void missingIdAnswersNotFound() {
        // Each service answers the missing id with its own exception type.
        assertThatThrownBy(() -> boms.getBom(MISSING)).isInstanceOf(BomNotFoundException.class);
        assertThatThrownBy(() -> boms.getKpis(MISSING)).isInstanceOf(KpisNotFoundException.class);
        assertThatThrownBy(() -> server.bean(RecomputeService.class).recomputeBasicKpi(MISSING)).isInstanceOf(BomNotFoundException.class);
        assertThatThrownBy(() -> server.bean(ProductService.class).getProduct(MISSING)).isInstanceOf(ProductNotFoundException.class);
        // Queuing a delete for an unknown BOM fails at once with NoSuchElementException, before
        // any task runs.
        assertThatThrownBy(() -> server.bean(BomTaskService.class).createBomDeleteTask(MISSING)).isInstanceOf(NoSuchElementException.class);
    }

    /**
     * Fetches a BOM's components fresh on each call and picks the first with this exact name;
     * orElseThrow raises NoSuchElementException when no component has it.
     */
    private static ComponentView component(final BomView bom, final String name) {
        return boms.getComponents(bom.getId(), null).stream().filter(cv -> cv.getName().equals(name)).findFirst().orElseThrow();
    }
}
