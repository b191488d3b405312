/*
 * Runs BomCreator with SCA scanning against two stub processes and checks what the data file
 * written here turns into. start() signs up an account on the SAM stub over HTTP, writes
 * data.json, starts the data stub with the same random signing key, and only then starts the
 * server, because its options need the account and both ports. scaScan builds a FILE configuration
 * with helpers statically imported from BomScanTest and runs one level, while the CycloneDX test
 * calls BomCreator directly. The processes, the server and the temp folder are class-wide and
 * shared by every test.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption.PackageType;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions;
import com.brinorix.sca.scar.server.analyzer.structure.*;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static com.brinorix.sca.scar.server.analyzer.BomScanTest.*;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The SCA level through the BomCreator bean, against the SCA data API stand-in (SAM token from the SAM
 * stand-in, data written by the test): fingerprint and package matches filled from the project data with
 * their obsolescence, OS_DETECT, and a CycloneDX import resolving its vulnerabilities.
 */
class BomScaScanTest {

    private static Process sam;
    private static Process data;
    private static ScarTestServer server;
    @TempDir
    static Path dir;
    /**
     * Content of lib/acme.js; data.json lists its SHA-256 as a file of acme-lib 1.0.0, which is
     * how that file gets a fingerprint match.
     */
    private static final String ACME = "export const acme = 1;";

    /**
     * Epoch milliseconds the given number of days before now, at 86,400,000 ms a day; the long
     * literal keeps the product in long, since 900 days gives 77,760,000,000, far past the int
     * range.
     */
    private static long daysAgo(final int days) {
        return System.currentTimeMillis() - days * 86_400_000L;
    }

    @BeforeAll
    static void start() throws Exception {
        // One random key, passed to both stubs as --signing-key.
        final String key = UUID.randomUUID().toString();
        sam = ScarTestServer.stub("sam/sam_server.py", "--signing-key", key);
        final String samPort = String.valueOf(ScarTestServer.stubPort(sam));
        // The sca-application header carries the Base64 of "test"; accountId and secretKey from
        // the JSON reply become the server's SAM user.
        final JsonNode account = new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + samPort + "/api/v1/auth/sign-up"))
                .header("sca-application", Base64.getEncoder().encodeToString("test".getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"t5@example.com\",\"password\":\"pw\"}"))
                .build(), HttpResponse.BodyHandlers.ofString()).body());
        write(dir, "data.json", "{'projects':[{'name':'acme-lib','url':'https://acme','licenses':['MIT'],'versions':["
                + "{'name':'1.0.0','releaseDate':" + daysAgo(900) + ",'licenses':['Apache-2.0'],'vulnerabilities':['CVE-2099-1'],"
                + "'copyrights':'Copyright (c) Acme','files':['" + DigestUtils.sha256Hex(ACME) + "']},{'name':'3.0.0','releaseDate':"
                + daysAgo(30) + "}]},{'name':'lodash.npm','licenses':['MIT'],'versions':[{'name':'4.17.20','releaseDate':" + daysAgo(60)
                + "},{'name':'4.17.21','releaseDate':" + daysAgo(20) + "}]}],"
                + "'vulnerabilities':[{'name':'CVE-2099-1','score3':'b:9.8','severity':'CRITICAL','cwes':['CWE-79']}]}");
        // Started after data.json exists, because the file path goes on its command line.
        data = ScarTestServer.stub("scadata/scadata_server.py", "--data", dir.resolve("data.json").toString(), "--signing-key", key);
        // The gateway and the authentication, accounts and publik services all point to the SAM
        // stub; only the data service points to the data stub.
        server = ScarTestServer.start("--sca.scar.sam-user.id=" + account.get("accountId").asText(),
                "--sca.scar.sam-user.email=t5@example.com", "--sca.scar.sam-user.secret-key=" + account.get("secretKey").asText(),
                "--sca.clients.sam.gateway=http://localhost:" + samPort, "--sca.clients.sam.security.authentication.port=" + samPort,
                "--sca.clients.sam.services.accounts.port=" + samPort, "--sca.clients.sam.services.publik.port=" + samPort,
                "--sca.clients.sam.services.data.port=" + ScarTestServer.stubPort(data));
    }

    @AfterAll
    static void stop() {
        server.stop();
        sam.destroy();
        data.destroy();
    }

    /**
     * Each call writes into a new temp folder, so scans from different tests never share files:
     * acme.js matches by fingerprint, other.txt matches nothing, and the lock file declares lodash
     * 4.17.20.
     */
    private static Bom scaScan(final ScaScanOptions.ScaLevelType level) throws Exception {
        final BomWizardConfiguration c = config(BomWizardConfiguration.SourceType.FILE, write(Files.createTempDirectory(dir, "src"),
                "lib/acme.js", ACME, "other.txt", "mine", "package-lock.json", "{'dependencies':{'lodash':{'version':'4.17.20'}}}"));
        packages(PackageType.NPM).accept(c);
        // packages() makes the NPM option direct-only; this lone option, at index 0, is switched
        // back to all dependencies.
        c.getPackageOptions().getPackageOptions().get(0).setOnlyDirect(false);
        c.setUseSca(true);
        c.setScaOptions(new ScaScanOptions(level));
        return server.bean(BomCreator.class).create(c);
    }

    /**
     * acme-lib's one file is acme.js, lodash comes from the lock file with no file, and the two
     * unmatched files, other.txt and package-lock.json, fall under Not Found.
     */
    @Test
    void fullDetectFillsComponentsFromTheDataApi() throws Exception {
        final Bom bom = scaScan(ScaScanOptions.ScaLevelType.FULL_DETECT);
        assertThat(components(bom)).containsExactlyInAnyOrder("OPENSOURCE/SCA/acme-lib@1.0.0 [1]",
                "OPENSOURCE/SCA/lodash@4.17.20 [0]", "UNDEFINED/LOCAL/Not Found@ [2]");
        final Component acme = bom.getCategory(DefaultCategory.OPENSOURCE).getComponent("acme-lib", null);
        assertThat(List.of(acme.getLatestVersion(), acme.getUpToDate(), acme.getPath(), acme.getCopyrights()))
                .containsExactly("3.0.0", "HIGH", "/lib/", "Acme");
        assertThat(acme.getFiles().get(0).getLicenses()).extracting(License::getSpdxId).containsExactly("Apache-2.0");
        assertThat(acme.getVulnerabilities()).extracting(Vulnerability::getVId).containsExactly("CVE-2099-1");
        // Score and CWE list of the BOM-level entry are filled from the vulnerabilities section of
        // data.json.
        assertThat(bom.getVulnerabilities()).extracting(v -> v.getVId() + " " + v.getScore3() + " " + v.getCwes())
                .containsExactly("CVE-2099-1 b:9.8 [CWE-79]");
        final Component lodash = bom.getCategory(DefaultCategory.OPENSOURCE).getComponent("lodash", null);
        // The component is named lodash while its SCA id is the data project name; 4.17.20 is
        // expected UPTODATE even though 4.17.21 is newer, and its MIT licence comes from the
        // project because that version lists none.
        assertThat(List.of(lodash.getScaId(), lodash.getLatestVersion(), lodash.getUpToDate(), lodash.getLicenses().iterator().next().getSpdxId()))
                .containsExactly("lodash.npm", "4.17.21", "UPTODATE", "MIT");
    }

    /**
     * Under OS_DETECT the fingerprint file and the package match share one component, as one file
     * and one snippet, and the other two files stay in Not Found.
     */
    @Test
    void osDetectPutsEveryMatchInOneComponent() throws Exception {
        final Bom bom = scaScan(ScaScanOptions.ScaLevelType.OS_DETECT);
        assertThat(bom.getCategory(DefaultCategory.OPENSOURCE).getComponents()).singleElement().satisfies(c -> assertThat(
                List.of(c.getName(), c.getFiles().size(), c.getSnippets().size())).containsExactly("Found in SCA", 1, 1));
        assertThat(bom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Found", null).getFiles()).hasSize(2);
    }

    @Test
    void cycloneDxVulnerabilitiesComeFromTheDataApiOrTheSbom() throws Exception {
        write(dir, "sbom.json", "{'components':[{'type':'library','bom-ref':'a','name':'a','version':'1.0'}],'vulnerabilities':["
                + "{'id':'CVE-2099-1','affects':[{'ref':'a'}]},{'id':'CVE-2099-2','published':'2024-01-02T03:04:05Z','cwes':[89],"
                + "'ratings':[{'method':'CVSSv31','score':7.5,'severity':'high'}],'affects':[{'ref':'a'}]}]}");
        final Bom bom = server.bean(BomCreator.class).create(config(BomWizardConfiguration.SourceType.CYCLONE_DX, dir.resolve("sbom.json")));
        // Component a has no Category property and lands in UNDEFINED, holding both
        // vulnerabilities of the SBOM.
        assertThat(bom.getCategory(DefaultCategory.UNDEFINED).getComponent("a", null).getVulnerabilities())
                .extracting(Vulnerability::getVId).containsExactlyInAnyOrder("CVE-2099-1", "CVE-2099-2");
        // The first vulnerability has only an id and is expected with the data file's score,
        // severity and CWE. The second is unknown to the data and keeps the SBOM's own values in
        // the same form: score 7.5 becomes "b:7.5", "high" becomes HIGH, and CWE 89 becomes
        // CWE-89.
        assertThat(bom.getVulnerabilities()).extracting(v -> v.getVId() + " " + v.getScore3() + " " + v.getSeverity() + " " + v.getCwes())
                .containsExactlyInAnyOrder("CVE-2099-1 b:9.8 CRITICAL [CWE-79]", "CVE-2099-2 b:7.5 HIGH [CWE-89]");
    }
}
