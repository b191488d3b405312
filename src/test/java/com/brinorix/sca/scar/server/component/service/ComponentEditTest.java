/*
 * Exercises component merge, split, update and file moves, file edits and searches, the catalog,
 * and the cap on BOM count, all through the services of one test server. Three BOMs built in
 * @BeforeAll serve as fixtures, and each edit is followed by TestBoms.settle so the KPI and
 * catalog tasks it starts have ended before anything is read. Components and files are looked up
 * again by name through the helpers at the end, because edits replace or rename components and
 * change their counters. Split results are named by appending the split key in parentheses to the
 * parent name, and the assertions chain these names through several splits.
 */
package com.brinorix.sca.scar.server.component.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.api.model.request.catalog.AddRequest;
import com.brinorix.sca.scar.server.api.model.request.catalog.RemoveRequest;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.exception.BomCreationLimitExceededException;
import com.brinorix.sca.scar.server.bom.exception.ComponentNotFoundException;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.FullFileView;
import com.brinorix.sca.scar.server.bom.model.request.FileUpdateRequest;
import com.brinorix.sca.scar.server.bom.service.BomService;
import com.brinorix.sca.scar.server.bom.service.BomTaskService;
import com.brinorix.sca.scar.server.bom.service.CatalogService;
import com.brinorix.sca.scar.server.bom.service.FileService;
import com.brinorix.sca.scar.server.bom.service.TestBoms;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.component.model.request.FullUpdateRequest;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.preference.model.request.BomPreferencesRequest;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brinorix.sca.scar.server.component.handler.OperationHandler.extensionMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.licenseMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.pathMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.versionMapper;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Component and file editing, the catalog and the BOM limit: BOMs M (merge, update), S (split), F (files, catalog). */
class ComponentEditTest {

    /**
     * Shared across all tests; started once and stopped in stop().
     */
    private static ScarTestServer server;
    private static BomService boms;
    private static ComponentEditService edit;
    private static FileService files;
    private static BomView m;
    private static BomView s;
    private static BomView f;

    @BeforeAll
    static void start() throws Exception {
        server = ScarTestServer.start();
        boms = server.bean(BomService.class);
        edit = server.bean(ComponentEditService.class);
        files = server.bean(FileService.class);
        // M carries four npm packages, a to d, so merges have single-package components to join.
        m = TestBoms.build(server, "lib", "merge", "1", TestBoms.folder(Map.of("m.txt", "m"), "a", "b", "c", "d"));
        // S lists no packages, so all seven files, the lock file included, start in Not Scanned
        // for the split test.
        s = TestBoms.build(server, "lib", "split", "1", TestBoms.folder(Map.of(
                "src/a.js", "a", "src/b.js", "b", "lib/c.js", "c", "lib/e.js", "e", "lib/d.java", "d", "README", "r")));
        // F pairs three loose .js files with one lodash package, for the file edit, move and
        // catalog tests.
        f = TestBoms.build(server, "lib", "files", "1", TestBoms.folder(Map.of("a.js", "a", "b.js", "b", "c.js", "c"), "lodash"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void mergeJoinsComponentsIntoOne() throws Exception {
        // Merges a and b into ab with no selected component, passing null as the fourth argument.
        edit.merge(List.of(id(m, "a"), id(m, "b")), "ab", "both", null);
        TestBoms.settle(server);
        final ComponentView ab = component(m, "ab");
        // the fields they do not share fall back to their default, the snippets follow
        assertThat(List.of(ab.getScaId(), ab.getSource(), ab.getComments())).containsExactly("", "LOCAL", "Merged from: a, b");
        // a and b bring one snippet each, so ab has 2.
        assertThat(ab.getCounter().getSnippets()).isEqualTo(2);
        // The merged source components are gone from the BOM.
        assertThat(names(m)).doesNotContain("a", "b");
        // with a selected component, its fields are kept
        edit.merge(List.of(id(m, "c"), id(m, "d")), "cd", null, id(m, "d"));
        TestBoms.settle(server);
        // Selecting d keeps its SCA id d.npm instead of the empty default.
        assertThat(component(m, "cd").getScaId()).isEqualTo("d.npm");
        assertThat(component(m, "cd").getCounter().getSnippets()).isEqualTo(2);
        // M had Not Scanned plus a to d, five components; two merges of two into one leave 3.
        assertThat(boms.getKpis(m.getId()).getCounters().getComponents()).isEqualTo(3L);
        // A merge of a single component is refused.
        assertThatThrownBy(() -> edit.merge(List.of(id(m, "ab")), "x", null, null)).isInstanceOf(RuntimeException.class);
    }

    @Test
    void splitByExtensionPathLicenseAndVersion() throws Exception {
        // S's Not Scanned holds 7 files: js 4 (a, b, c, e), java 1, README with no extension, and
        // json 1 for the lock file.
        edit.split(id(s, "Not Scanned"), extensionMapper);
        TestBoms.settle(server);
        final ComponentView js = component(s, "Not Scanned (js)");
        assertThat(js.getCounter().getFiles()).isEqualTo(4);
        assertThat(js.getComments()).isEqualTo("Split from: Not Scanned");
        // Four components replace the parent; README lands in the none group.
        assertThat(names(s)).contains("Not Scanned (java)", "Not Scanned (none)", "Not Scanned (json)").doesNotContain("Not Scanned");

        // Splitting the js part by folder yields /src/ with a.js and b.js, and /lib/ with c.js and
        // e.js.
        edit.split(js.getId(), pathMapper);
        TestBoms.settle(server);
        assertThat(component(s, "Not Scanned (js) (/lib/)").getCounter().getFiles()).isEqualTo(2);

        final String src = id(s, "Not Scanned (js) (/src/)");
        // a.js gets MIT before the licence split, so the two /src/ files fall into different
        // groups.
        files.updateFile(file(s, src, "a.js").getId(), update(List.of("MIT"), null, true));
        TestBoms.settle(server);
        edit.split(src, licenseMapper);
        TestBoms.settle(server);
        // the licences of the files go to the component made of them
        assertThat(component(s, "Not Scanned (js) (/src/) (MIT)").getLicenses()).extracting(LightLicenseView::getSpdxId).containsExactly("MIT");
        // b.js has no licence, so its group lists none.
        assertThat(component(s, "Not Scanned (js) (/src/) (none)").getLicenses()).isEmpty();

        final String lib = id(s, "Not Scanned (js) (/lib/)");
        // Only c.js gets a version while e.js keeps none, so the version split makes two groups.
        files.updateFile(file(s, lib, "c.js").getId(), update(null, "2.0", false));
        TestBoms.settle(server);
        final BomPreferencesRequest moveSplit = new BomPreferencesRequest();
        moveSplit.setMoveSplitComponents(true);
        // The preference is set after the earlier splits, so only the version split's two
        // components are moved.
        server.bean(PreferencesService.class).updateBomPreferences("boms", moveSplit);
        edit.split(lib, versionMapper);
        TestBoms.settle(server);
        // with the preference set, split components go to the sandbox
        assertThat(component(s, "Not Scanned (js) (/lib/) (2.0)").getCategory()).isEqualTo("SANDBOX");
        // Components trace as 1, then 4 by extension, 5 by path, 6 by licence and 7 by version,
        // with the two from the last split in SANDBOX and the other five UNDEFINED.
        assertThat(boms.getKpis(s.getId()).getCounters().getComponents()).isEqualTo(7L);
        assertThat(TestBoms.longs(boms.getKpis(s.getId()).getComponentsByCategory())).isEqualTo(Map.of("UNDEFINED", 5L, "SANDBOX", 2L));
    }

    @Test
    void filesListGetAndUpdate() throws Exception {
        final FileView a = file(f, id(f, "Not Scanned"), "a.js");
        // Files at the top of the source folder have path /.
        assertThat(a.getPath()).isEqualTo("/");
        files.updateFile(a.getId(), update(List.of("GPL-3.0-only"), "3.1", true));
        TestBoms.settle(server);
        // The true flag asks for the full view, so the cast to FullFileView is expected to hold.
        final FullFileView full = (FullFileView) files.getFile(a.getId(), true);
        assertThat(List.of(full.getVersion(), full.getLicenses().iterator().next().getSpdxId(), full.getComponent().getName()))
                .containsExactly("3.1", "GPL-3.0-only", "Not Scanned");
        // with updateComponent the component gets the licence too, and the KPIs count it
        assertThat(component(f, "Not Scanned").getLicenses()).extracting(LightLicenseView::getSpdxId).contains("GPL-3.0-only");
        assertThat(boms.getKpis(f.getId()).getCounters().getLicenses()).isPositive();
        // Searching by the licence id of the edited file finds only F.
        assertThat(boms.searchBomFromLicense(full.getLicenses().iterator().next().getId())).extracting(BomView::getId)
                .containsExactly(f.getId());
        // the same content is found in every BOM: here and in S
        assertThat(files.searchBySha256(a.getSha256(), true)).extracting(FileView::getName).containsExactly("a.js", "a.js");
        // An unknown file id throws NoSuchElementException.
        assertThatThrownBy(() -> files.getFile(RequestUtils.encodeId("#30:999"), false)).isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void moveFilesAndCreateComponentFromFiles() throws Exception {
        final String notScanned = id(f, "Not Scanned");
        // b.js moves from Not Scanned into lodash, which then lists it alone.
        edit.moveFiles(List.of(file(f, notScanned, "b.js").getId()), id(f, "lodash"));
        TestBoms.settle(server);
        assertThat(boms.getComponentFiles(f.getId(), id(f, "lodash"))).extracting(FileView::getName).containsExactly("b.js");
        assertThat(component(f, "lodash").getCounter().getFiles()).isEqualTo(1);

        // c.js becomes a new component named by the second argument, mine.
        edit.createFromFiles(List.of(file(f, notScanned, "c.js").getId()), "mine", "made here");
        TestBoms.settle(server);
        final ComponentView mine = component(f, "mine");
        // A component made from files lands in SANDBOX with path /.
        assertThat(List.of(mine.getCategory(), mine.getPath())).containsExactly("SANDBOX", "/");
        assertThat(boms.getComponentFiles(f.getId(), mine.getId())).extracting(FileView::getName).containsExactly("c.js");
        // moving every file out of a component deletes it
        edit.moveFiles(List.of(file(f, mine.getId(), "c.js").getId()), id(f, "lodash"));
        TestBoms.settle(server);
        assertThat(names(f)).doesNotContain("mine");
        // lodash now holds both b.js and c.js.
        assertThat(boms.getComponentFiles(f.getId(), id(f, "lodash"))).hasSize(2);
    }

    @Test
    void componentGetUpdateAndDependencies() throws Exception {
        final ComponentReadService read = server.bean(ComponentReadService.class);
        // cd holds the id of M's Not Scanned component.
        final String cd = id(m, "Not Scanned");
        assertThat(read.get(cd).getName()).isEqualTo("Not Scanned");
        final FullUpdateRequest request = new FullUpdateRequest();
        request.setName("renamed");
        request.setCategory("OPENSOURCE");
        request.setLicenses(List.of("Apache-2.0"));
        // Name, category and licences change in one request.
        edit.updateComponent(cd, request);
        TestBoms.settle(server);
        final ComponentView updated = read.get(cd);
        assertThat(List.of(updated.getName(), updated.getCategory(), updated.getLicenses().get(0).getSpdxId()))
                .containsExactly("renamed", "OPENSOURCE", "Apache-2.0");
        // An edited component reports isModified as true.
        assertThat(updated.isModified()).isTrue();
        // The KPIs count it as one OPENSOURCE component of M.
        assertThat(TestBoms.longs(boms.getKpis(m.getId()).getComponentsByCategory())).containsEntry("OPENSOURCE", 1L);
        // no latest version: no call to the SCA data API, no dependency
        assertThat(read.getDependencies(cd)).isEmpty();
        // The same request with a blank name is rejected.
        request.setName(" ");
        assertThatThrownBy(() -> edit.updateComponent(cd, request)).isInstanceOf(IllegalArgumentException.class);
        // An unknown component id throws ComponentNotFoundException.
        assertThatThrownBy(() -> read.get(RequestUtils.encodeId("#26:999"))).isInstanceOf(ComponentNotFoundException.class);
    }

    @Test
    void catalogAddAndRemove() throws Exception {
        final CatalogService catalog = server.bean(CatalogService.class);
        // The catalog is addressed by a BOM-style id, so its components come from getComponents
        // like any BOM's.
        final String catalogId = catalog.getCatalog().getId();
        final AddRequest add = new AddRequest();
        add.setOrigin(f.getId());
        add.setComponentIds(List.of(id(f, "lodash")));
        // Adds F's lodash to the catalog; settle then waits on the catalog add task.
        catalog.updateCatalog(add);
        TestBoms.settle(server);
        // get(0) takes the catalog's first component, the copy just added.
        final ComponentView copy = List.copyOf(boms.getComponents(catalogId, null)).get(0);
        // The source component is marked CATALOG once it is copied.
        assertThat(component(f, "lodash").getSource()).isEqualTo("CATALOG");
        // the BOM is found from the catalog component
        assertThat(boms.searchBomFromComponent(copy.getId())).extracting(BomView::getId).containsExactly(f.getId());

        final RemoveRequest remove = new RemoveRequest();
        remove.setComponentIds(List.of(copy.getId()));
        // Removal goes by the catalog copy's id, not by the BOM component's id.
        catalog.updateCatalog(remove);
        TestBoms.settle(server);
        assertThat(boms.getComponents(catalogId, null)).isEmpty();
        // Removing the copy sets the BOM component back to LOCAL.
        assertThat(component(f, "lodash").getSource()).isEqualTo("LOCAL");
    }

    @Test
    void theSixthBomIsRefused() throws Exception {
        final BomDao bomDao = server.bean(BomDao.class);
        // Builds versions v0, v1 and so on until the DAO counts 5; for example, if 3 already
        // exist, only v0 and v1 are built.
        for (int i = 0; bomDao.countAll().orElseThrow() < 5; i++) {
            TestBoms.build(server, "lib", "limit", "v" + i, TestBoms.folder(Map.of("z.txt", "z")));
        }
        final var request = TestBoms.request("lib", "limit", "over", TestBoms.folder(Map.of("z.txt", "z")));
        // The sixth request is refused when the task is created, not later during the build.
        assertThatThrownBy(() -> server.bean(BomTaskService.class).createBomBuildTask(request))
                .isInstanceOf(BomCreationLimitExceededException.class);
        // No BOM was added: the count is still 5.
        assertThat(bomDao.countAll()).contains(5L);
    }

    /**
     * Builds a file update request; null licences or version are passed as given, and toComponent
     * sets updateComponent.
     */
    private static FileUpdateRequest update(final List<String> licenses, final String version, final boolean toComponent) {
        final FileUpdateRequest request = new FileUpdateRequest();
        request.setLicenses(licenses);
        request.setVersion(version);
        request.setUpdateComponent(toComponent);
        return request;
    }

    /**
     * Picks a file by name among one component's files in a BOM, throwing NoSuchElementException
     * when it is absent.
     */
    private static FileView file(final BomView bom, final String componentId, final String name) {
        return boms.getComponentFiles(bom.getId(), componentId).stream().filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
    }


    /**
     * Current component names of a BOM, used for absence checks and error messages.
     */
    private static List<String> names(final BomView bom) {
        return boms.getComponents(bom.getId(), null).stream().map(ComponentView::getName).collect(Collectors.toList());
    }

    private static ComponentView component(final BomView bom, final String name) {
        // Throws an AssertionError listing the names present, so a failed lookup shows what the
        // split or merge produced.
        return boms.getComponents(bom.getId(), null).stream().filter(c -> c.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no component " + name + " in " + names(bom)));
    }

    /**
     * Ids are read fresh on each call because edits replace components.
     */
    private static String id(final BomView bom, final String name) {
        return component(bom, name).getId();
    }
}
