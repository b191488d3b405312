package com.brinorix.sca.scar.server.license.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.service.BomService;
import com.brinorix.sca.scar.server.bom.service.BomTaskService;
import com.brinorix.sca.scar.server.bom.service.TestBoms;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.scar.server.license.domain.LicenseCategory;
import com.brinorix.sca.scar.server.license.domain.LicenseProperty;
import com.brinorix.sca.scar.server.license.exception.DuplicateLicenseException;
import com.brinorix.sca.scar.server.license.exception.DuplicateLicensePolicyException;
import com.brinorix.sca.scar.server.license.exception.LicenseAssignedException;
import com.brinorix.sca.scar.server.license.exception.LicenseNotFoundException;
import com.brinorix.sca.scar.server.license.exception.LicensePolicyAssignedException;
import com.brinorix.sca.scar.server.license.exception.LicensePolicyNotFoundException;
import com.brinorix.sca.scar.server.license.model.LicenseView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.license.model.request.LicenseCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.LicenseEditRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyEditRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyRemoveLicenseRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyTemplate;
import com.brinorix.sca.scar.server.license.model.request.PolicyUpdateLicenseRequest;
import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRequest;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRoleRequest;
import com.brinorix.sca.scar.server.user.service.UserService;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Licences and licence policies through their services; MULTI_USER to check the licence endpoints' permissions. */
public class LicenseJobsTest {

    private static ScarTestServer server;
    private static LicenseService licenses;
    private static LicensePolicyService policies;
    /**
     * Id of the default policy as it stood at start; tests that change the default set it back to
     * this one.
     */
    private static String lp1;

    @BeforeAll
    static void start() throws Exception {
        // a first start initialises the database, the second one runs the initialised server in MULTI_USER
        final Path home = Files.createTempDirectory("scar-home");
        // The first run only initialises the home and is stopped at once, so the second start
        // below finds an initialised database.
        ScarTestServer.start(home).stop();
        // Written between the two starts so the second start reads INITIALIZED and MULTI_USER.
        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n    connectionType: MULTI_USER\n");
        server = ScarTestServer.start(home);
        licenses = server.bean(LicenseService.class);
        policies = server.bean(LicensePolicyService.class);
        // Captured before any test runs, while the seeded policy is still the default.
        lp1 = policies.getDefaultPolicy().getId();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void listAndCountLicences() {
        final GetRequest page = new GetRequest();
        page.setSort(List.of("spdxId"));
        page.setLimit(3);
        page.setPage(2);
        assertThat(licenses.getLicenses(page)).extracting(LightLicenseView::getSpdxId)
                .containsExactly("EPL-2.0", "GPL-2.0-only", "GPL-3.0-only");
        // The same page with details; its first licence, EPL-2.0, is in the WEAK_COPYLEFT
        // category.
        assertThat(licenses.getLicensesWithDetails(page)).first()
                .satisfies(l -> assertThat(l.getCategory().getName()).isEqualTo("WEAK_COPYLEFT"));
        // A default GetRequest is expected to return the whole list, so its size must equal the
        // count.
        assertThat(licenses.countLicenses()).isEqualTo(licenses.getLicenses(new GetRequest()).size());
    }

    @Test
    void createGetEditDeleteLicence() {
        final LicenseCreateRequest create = new LicenseCreateRequest();
        create.setSpdxId("X-Test-1.0");
        create.setTitle("Test");
        create.setCategory("PERMISSIVE");
        // The duplicated property is stored once, as the containsExactly check below requires.
        create.setProperties(List.of("CAN_MODIFY", "CAN_MODIFY"));
        final String id = licenses.createLicense(create).getId();
        final LicenseView created = licenses.getLicense(id);
        assertThat(created.getCategory().getName()).isEqualTo("PERMISSIVE");
        assertThat(created.getProperties()).extracting("name").containsExactly("CAN_MODIFY");
        assertThatThrownBy(() -> licenses.createLicense(create)).isInstanceOf(DuplicateLicenseException.class);
        // An empty request fails bean validation.
        assertThatThrownBy(() -> licenses.createLicense(new LicenseCreateRequest())).isInstanceOf(ConstraintViolationException.class);

        // editing replaces every field: those left out are emptied
        final LicenseEditRequest edit = new LicenseEditRequest();
        edit.setTitle("Edited");
        edit.setCategory("STRONG_COPYLEFT");
        licenses.editLicense(id, edit);
        assertThat(licenses.getLicense(id)).satisfies(l -> {
            assertThat(l.getTitle()).isEqualTo("Edited");
            assertThat(l.getCategory().getName()).isEqualTo("STRONG_COPYLEFT");
            assertThat(l.getProperties()).isEmpty();
        });
        // A value that is no LicenseCategory name makes the edit throw IllegalArgumentException.
        edit.setCategory("NOPE");
        assertThatThrownBy(() -> licenses.editLicense(id, edit)).isInstanceOf(IllegalArgumentException.class);

        licenses.deleteLicense(id);
        assertThatThrownBy(() -> licenses.getLicense(id)).isInstanceOf(LicenseNotFoundException.class);
    }

    @Test
    void licenceCategoriesAndProperties() {
        // containsExactlyElementsOf also checks order, so categories come back in the enum's
        // declaration order.
        assertThat(licenses.getLicenseCategories()).extracting("name")
                .containsExactlyElementsOf(LicenseCategory.stream().map(Enum::name).collect(Collectors.toList()));
        assertThat(licenses.getLicenseProperties()).extracting("name")
                .containsExactlyElementsOf(LicenseProperty.stream().map(Enum::name).collect(Collectors.toList()));
    }

    /** The code refuses to delete a licence that a BOM element uses; one only linked by policies goes, links included. */
    @Test
    void licenceInUseIsNotDeleted() throws Exception {
        // A BOM under LP1 whose only component declares MIT puts MIT in use.
        cdxBom(server, "LP1", "in-use", "[{\"type\":\"library\",\"bom-ref\":\"a\",\"name\":\"a\",\"licenses\":[{\"license\":{\"id\":\"MIT\"}}]}]", "[]");
        assertThatThrownBy(() -> licenses.deleteLicense(licence("MIT"))).isInstanceOf(LicenseAssignedException.class);

        final LicenseCreateRequest create = new LicenseCreateRequest();
        create.setSpdxId("X-Policy-Only");
        final String id = licenses.createLicense(create).getId();
        // fullBlank is created after the licence, so the new licence is among those it links, at
        // UNKNOWN.
        final String policy = policy("P-only", PolicyTemplate.fullBlank, null);
        assertThat(levels(policy)).containsEntry("X-Policy-Only", "UNKNOWN");
        licenses.deleteLicense(id);
        assertThat(levels(policy)).doesNotContainKey("X-Policy-Only");
    }

    @Test
    void createPoliciesFromTemplates() {
        // Seeded LP1 levels: MIT allowed, GPL-3.0-only refused, EPL-2.0 conditional.
        assertThat(levels(lp1)).containsEntry("MIT", "YES").containsEntry("GPL-3.0-only", "NO").containsEntry("EPL-2.0", "CONDITIONAL");
        assertThat(levels(policy("P-blank", PolicyTemplate.blank, null))).isEmpty();
        // fullBlank links every licence from the unpaged list, and each of them at UNKNOWN.
        assertThat(levels(policy("P-full", PolicyTemplate.fullBlank, null))).containsOnlyKeys(licenses.getLicenses(null).stream().map(LightLicenseView::getSpdxId).collect(Collectors.toList()))
                .allSatisfy((spdx, level) -> assertThat(level).isEqualTo("UNKNOWN"));
        assertThat(levels(policy("P-copy", PolicyTemplate.copy, lp1))).isEqualTo(levels(lp1));
        // The name P-copy is already taken, so the template makes no difference and creation is
        // refused as a duplicate.
        assertThatThrownBy(() -> policy("P-copy", PolicyTemplate.blank, null)).isInstanceOf(DuplicateLicensePolicyException.class);
        // The copy template without a copyId fails validation.
        assertThatThrownBy(() -> policy("P-nocopy", PolicyTemplate.copy, null)).isInstanceOf(ConstraintViolationException.class);
        // Only LP1 is the default here, which relies on defaultPolicyAndDeletion setting LP1 back.
        assertThat(policies.getPolicies()).filteredOn(p -> p.isDefault()).extracting("name").containsExactly("LP1");
    }

    /** A policy's compliance levels are the classes of its edges: a licence added again replaces its edge. */
    @Test
    void editPolicyNameAndLicences() {
        final String id = policy("P-edit", PolicyTemplate.blank, null);
        final PolicyEditRequest edit = new PolicyEditRequest();
        edit.setName("P-edited");
        edit.setTitle("Renamed");
        policies.editPolicy(id, edit);
        assertThat(policies.getPolicy(id)).satisfies(p -> assertThat(p.getName() + "/" + p.getTitle()).isEqualTo("P-edited/Renamed"));
        // Renaming to a name another policy holds is refused.
        edit.setName("LP1");
        assertThatThrownBy(() -> policies.editPolicy(id, edit)).isInstanceOf(DuplicateLicensePolicyException.class);

        setLevel(id, "MIT", "NO");
        setLevel(id, "MIT", "CONDITIONAL");
        // A null compliance level stores the licence at UNKNOWN.
        setLevel(id, "ISC", null);
        // ISC comes before MIT although it was added after it.
        assertThat(policies.getPolicy(id).getLicenses()).extracting(LightLicenseView::getSpdxId).containsExactly("ISC", "MIT");
        assertThat(levels(id)).isEqualTo(Map.of("MIT", "CONDITIONAL", "ISC", "UNKNOWN"));
        // A level that is not a known compliance name is rejected.
        assertThatThrownBy(() -> setLevel(id, "MIT", "MAYBE")).isInstanceOf(IllegalArgumentException.class);

        final PolicyRemoveLicenseRequest remove = new PolicyRemoveLicenseRequest();
        remove.setRemoveId(licence("MIT"));
        policies.removeLicense(id, remove);
        assertThat(levels(id)).isEqualTo(Map.of("ISC", "UNKNOWN"));
    }

    @Test
    void defaultPolicyAndDeletion() throws Exception {
        final String id = policy("P-default", PolicyTemplate.blank, null);
        policies.setDefaultPolicy(id);
        assertThat(policies.getDefaultPolicy().getName()).isEqualTo("P-default");
        // Setting a new default clears the flag on the previous default.
        assertThat(policies.getPolicy(lp1).isDefault()).isFalse();
        // The current default policy cannot be deleted.
        assertThatThrownBy(() -> policies.deletePolicy(id)).isInstanceOf(LicensePolicyAssignedException.class);
        // Sets LP1 back as the default before deleting, which also keeps LP1 the default for the
        // other tests.
        policies.setDefaultPolicy(lp1);
        // An encoded id that names no policy gives LicensePolicyNotFoundException.
        assertThatThrownBy(() -> policies.setDefaultPolicy(RequestUtils.encodeId("#34:999"))).isInstanceOf(LicensePolicyNotFoundException.class);
        policies.deletePolicy(id);
        assertThatThrownBy(() -> policies.getPolicy(id)).isInstanceOf(LicensePolicyNotFoundException.class);

        final String used = policy("P-used", PolicyTemplate.blank, null);
        cdxBom(server, "P-used", "uses-policy", "[{\"type\":\"library\",\"name\":\"x\"}]", "[]");
        // A policy used by a BOM cannot be deleted either.
        assertThatThrownBy(() -> policies.deletePolicy(used)).isInstanceOf(LicensePolicyAssignedException.class);
    }

    @Test
    void bomComplianceFollowsItsPolicy() throws Exception {
        // A copy of LP1, so changing its levels leaves LP1 itself unchanged.
        final String id = policy("P-bom", PolicyTemplate.copy, lp1);
        final BomView bom = cdxBom(server, "P-bom", "compliance",
                "[{\"type\":\"library\",\"bom-ref\":\"a\",\"name\":\"a\",\"licenses\":[{\"license\":{\"id\":\"MIT\"}}]},"
                        + "{\"type\":\"library\",\"bom-ref\":\"b\",\"name\":\"b\",\"licenses\":[{\"license\":{\"id\":\"GPL-3.0-only\"}}]}]", "[]");
        final BomService boms = server.bean(BomService.class);
        // Components counted per compliance level: a has MIT, which is YES; b has GPL-3.0-only,
        // which is NO.
        assertThat(boms.getKpis(bom.getId()).getComponentsByCompliance()).isEqualTo(Map.of("YES", 1L, "NO", 1L));

        setLevel(id, "MIT", "CONDITIONAL");
        // getCompliances shows the new level right away. The KPIs are polled with TestBoms.await
        // instead of being read once, so the test also passes if they change only after setLevel
        // returns.
        assertThat(boms.getCompliances(bom.getId())).filteredOn(l -> l.getSpdxId().equals("MIT"))
                .extracting(LightLicenseView::getCompliance).containsExactly("CONDITIONAL");
        TestBoms.await(() -> Map.of("CONDITIONAL", 1L, "NO", 1L).equals(boms.getKpis(bom.getId()).getComponentsByCompliance()));
        // LP1 is left as it was
        assertThat(levels(lp1)).containsEntry("MIT", "YES");
    }

    /** A user whose role has the licence permissions only reads and writes licences, not vulnerabilities. */
    @Test
    void licenceRightsOpenTheLicenceEndpoints() throws Exception {
        server.bean(OwnerWriter.class).createOwnerAccount("owner@example.com", "Owner-pass1!");
        // Gives the link context an account whose SBOM configuration has maxUsers 1, set before
        // the single user is created.
        SamLinkContext.updateSamAccount(SamAccount.builder().sbomConfiguration(SBomConfiguration.builder().maxUsers(1).build()).build());
        final UserService users = server.bean(UserService.class);
        final CreateUserRoleRequest role = new CreateUserRoleRequest();
        role.setName("Licences");
        // Only the two licence permissions, so the vulnerabilities call below must get 403.
        role.setPermissions(List.of("license.read", "license.write"));
        final CreateUserRequest user = new CreateUserRequest();
        user.setEmail("lic@example.com");
        user.setPassword("User-pass1!");
        user.setRoleId(users.createUserRole(role));
        users.createUser(user);

        // One Browser serves both the login and the later calls; those calls succeed only if it
        // carries that login.
        final ScarTestServer.Browser http = server.new Browser();
        assertThat(http.send("POST", "auth/login", "{\"email\":\"lic@example.com\",\"password\":\"User-pass1!\"}").statusCode()).isEqualTo(200);
        assertThat(http.send("GET", "licenses/" + licence("MIT"), null).statusCode()).isEqualTo(200);
        assertThat(http.send("GET", "licenses/categories", null).statusCode()).isEqualTo(200);
        assertThat(http.send("GET", "licenses/properties", null).statusCode()).isEqualTo(200);
        // A successful creation answers 201, not 200.
        assertThat(http.send("POST", "licenses", "{\"spdxId\":\"X-Http\",\"category\":\"PERMISSIVE\"}").statusCode()).isEqualTo(201);
        assertThat(http.send("GET", "policies", null).statusCode()).isEqualTo(200);
        assertThat(http.send("GET", "vulnerabilities", null).statusCode()).isEqualTo(403);
    }

    /** Builds a BOM from a CycloneDX SBOM (components and vulnerabilities as JSON arrays) under the given policy. */
    public static BomView cdxBom(final ScarTestServer server, final String policy, final String version,
                                 final String components, final String vulnerabilities) throws Exception {
        // A new directory for each call, so repeated builds never share the SBOM file.
        final Path sbom = Files.createTempDirectory("scar-cdx").resolve("sbom.json");
        // A minimal CycloneDX 1.4 document; the components and vulnerabilities are spliced in as
        // raw JSON, so callers must pass valid arrays.
        Files.writeString(sbom, "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"1.4\",\"version\":1,\"components\":" + components
                + ",\"vulnerabilities\":" + vulnerabilities + "}");
        final BomBuildRequest request = new BomBuildRequest();
        // Product and project are always cdx, so only the version tells BOMs apart; each caller
        // passes a version no other test uses.
        request.setProduct("cdx");
        request.setProject("cdx");
        request.setVersion(version);
        request.setLicensePolicy(policy);
        final BomBuildRequest.SourceConfiguration source = new BomBuildRequest.SourceConfiguration();
        source.setType("CYCLONE_DX");
        // The file is referred to by its path, encoded with Normalizes.encodeBase64URL.
        source.setFileId(Normalizes.encodeBase64URL(sbom.toString()));
        request.setSource(source);
        final BomTaskService tasks = server.bean(BomTaskService.class);
        tasks.createBomBuildTask(request);
        // Waits until no build task is pending, which means this build has finished.
        TestBoms.await(() -> tasks.getBomBuildTasks().isEmpty());
        // Finds the BOM by version name and skips BOMs without a version; it throws AssertionError
        // if the build wrote none.
        return server.bean(BomService.class).getAllBoms().stream()
                .filter(b -> b.getVersion() != null && b.getVersion().getName().equals(version))
                .findFirst().orElseThrow(() -> new AssertionError("build wrote no BOM " + version));
    }

    /**
     * Returns the new policy's id; copyId matters only for the copy template.
     */
    private static String policy(final String name, final PolicyTemplate template, final String copyId) {
        final PolicyCreateRequest create = new PolicyCreateRequest();
        create.setName(name);
        create.setPolicyTemplate(template);
        create.setCopyId(copyId);
        return policies.createPolicy(create).getId();
    }

    private static Map<String, String> levels(final String policyId) {
        return policies.getPolicy(policyId).getLicenses().stream()
                .collect(Collectors.toMap(LightLicenseView::getSpdxId, LightLicenseView::getCompliance));
    }

    private static void setLevel(final String policyId, final String spdxId, final String compliance) {
        final PolicyUpdateLicenseRequest update = new PolicyUpdateLicenseRequest();
        update.setUpdateId(licence(spdxId));
        update.setCompliance(compliance);
        policies.addOrUpdateLicense(policyId, update);
    }

    private static String licence(final String spdxId) {
        return licenses.getLicenses(null).stream().filter(l -> l.getSpdxId().equals(spdxId)).findFirst().orElseThrow().getId();
    }
}
