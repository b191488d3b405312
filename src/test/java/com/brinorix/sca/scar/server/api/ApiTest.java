/*
 * Runs the HTTP API of a server brought to its initialised state before any test. start() writes a
 * source folder plus data and account files, starts both stubs on free ports with log files, reads
 * the SAM secret key from the SAM log, starts and stops the server once on a new home, writes
 * scar.yml there, and starts the server again pointed at both stubs. It then follows the
 * server-sent event stream into EVENTS and builds a first BOM, whose id the tests share through
 * bomId. With OrderAnnotation, only closeSendsDisconnectAndStops has an order, Integer.MAX_VALUE,
 * so it runs after the others.
 */
package com.brinorix.sca.scar.server.api;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.sam.requester.ScaDataApiRequester;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brave.SpanCustomizer;
import brave.http.HttpRequestParser;
import brave.http.HttpServerRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The HTTP API of an initialised server whose scar.yml names an account of the SAM stand-in (which refuses the
 * licence check), with the SCA data stand-in answering one project and limiting to one request a second.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiTest {

    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * A fixed account id, written into accounts.json and scar.yml and expected in the SAM link and
     * in the usage stats log line.
     */
    static final String ACCOUNT = "5b1f7c2e-0000-4000-8000-0000000000aa";
    /**
     * Each line of the SSE stream, added by the reader thread while tests read it, hence a
     * copy-on-write list.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    static Process sam, data;
    static Path samLog, dataLog, src;
    static String bomId;
    static ScarTestServer server;

    @BeforeAll
    static void start() throws Exception {
        final Path dir = Files.createTempDirectory("scar-stubs");
        src = Files.createTempDirectory("scar-src");
        Files.createDirectories(src.resolve("lib/foo"));
        // Files.writeString returns the path, so each SHA-256 is taken from what was written; both
        // hashes become files of foo 1.2.3 in data.json.
        final String a = sha(Files.writeString(src.resolve("lib/foo/core.js"), "module.exports = 'foo core';\n"));
        final String b = sha(Files.writeString(src.resolve("lib/foo/util.js"), "module.exports = 'foo util';\n"));
        Files.writeString(dir.resolve("data.json"), "{\"projects\":[{\"name\":\"foo\",\"licenses\":[\"MIT\"],"
                + "\"versions\":[{\"name\":\"1.2.3\",\"licenses\":[\"MIT\"],\"vulnerabilities\":[\"CVE-2020-1234\"],\"files\":[\"" + a + "\",\"" + b + "\"]}]}],"
                + "\"vulnerabilities\":[{\"name\":\"CVE-2020-1234\",\"description\":\"d\",\"score3\":\"b:7.5\",\"severity\":\"HIGH\","
                + "\"cvss3\":\"CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:N/A:N\"}]}");
        Files.writeString(dir.resolve("accounts.json"), "[{\"id\":\"" + ACCOUNT + "\",\"email\":\"owner@example.com\","
                + "\"password\":\"owner-password\",\"firstName\":\"O\",\"lastName\":\"W\"}]");
        samLog = dir.resolve("sam.log");
        dataLog = dir.resolve("data.log");
        // Both ports are chosen before the stubs start, because they go on the stubs' command
        // lines and into the server options.
        final int samPort = freePort(), dataPort = freePort();
        sam = stub(samPort, "sam/sam_server.py", samLog, "--data", dir.resolve("accounts.json").toString(), "--signing-key", "k");
        // The data stub allows one request per one-second window, which tooManyRequestsIsRetried
        // relies on.
        data = stub(dataPort, "scadata/scadata_server.py", dataLog, "--data", dir.resolve("data.json").toString(), "--signing-key", "k",
                "--rate-limit", "1", "--window", "1");
        // The SAM stub prints the secret key to its log; find must succeed before group(1) is
        // read, since group throws when nothing matched.
        final Matcher key = Pattern.compile("secretKey (\\S+)").matcher(Files.readString(samLog));
        assertThat(key.find()).isTrue();
        // a first start creates the database; then scar.yml as ApplicationService.createAndSaveConfiguration writes it
        final Path home = Files.createTempDirectory("scar-home");
        ScarTestServer.start(home).stop();
        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n    connectionType: SINGLE_USER\n"
                + "    samUser:\n      id: " + ACCOUNT + "\n      email: owner@example.com\n      secretKey: " + key.group(1) + "\n");
        // This restart reads the scar.yml just written; all SAM service ports go to the SAM stub
        // and the data service port to the data stub.
        server = ScarTestServer.start(home, "--sca.clients.sam.security.authentication.port=" + samPort,
                "--sca.clients.sam.services.accounts.port=" + samPort, "--sca.clients.sam.services.publik.port=" + samPort,
                "--sca.clients.sam.services.data.port=" + dataPort);
        // The stream is opened before the first build so its events are captured; ofLines gives
        // one string per line, read on a separate thread that adds each line to EVENTS.
        final HttpResponse<java.util.stream.Stream<String>> sse = HTTP.send(HttpRequest.newBuilder(URI.create(server.url("sse")))
                .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofLines());
        new Thread(() -> sse.body().forEach(EVENTS::add)).start();
        // Built here so every test, whatever its order, finds this BOM.
        bomId = build("1.0");
    }

    @AfterAll
    static void stop() {
        sam.destroy();
        data.destroy();
        server.stop();
    }

    /** ResourceIOC registers every resource under /resources. */
    @Test
    void everyResourceAnswers() throws Exception {
        // Every path is a plain GET expected to answer 200.
        for (String path : List.of("boms", "executors/bom/builder", "licenses/count", "policies/default", "vulnerabilities/count",
                "catalogs/central", "files?sha256=0", "global/kpis", "preferences/scanner", "products", "users", "roles")) {
            assertThat(call("GET", path, null).statusCode()).as(path).isEqualTo(200);
        }
    }

    /**
     * The link is restricted because the SAM stub refuses the licence check; the usage stats line
     * must show up in the SAM log, polled for up to 90 seconds.
     */
    @Test
    void startLinksTheAccountRestrictedAndSendsUsageStats() throws Exception {
        final JsonNode link = body(call("GET", "application/sam-link", null));
        assertThat(link.path("status").asText()).isEqualTo("restricted");
        assertThat(link.at("/account/id").asText()).isEqualTo(ACCOUNT);
        assertThat(body(call("GET", "application/configuration", null)).path("mode").asText()).isEqualTo("INITIALIZED");
        await(() -> Files.readString(samLog).contains("usage stats of " + ACCOUNT + ": {\"sbomCount\": 0"));
    }

    /**
     * With a configuration present, initialise is a conflict, single-user mode refuses the switch
     * to multi-user, and a wrong password fails SAM authentication and turns the link into
     * invalid_credentials.
     */
    @Test
    void applicationRefusals() throws Exception {
        assertError(call("POST", "application/initialize", "{\"type\":\"existing\",\"email\":\"owner@example.com\",\"password\":\"x\"}"),
                409, "cannot_overwrite_config");
        assertError(call("PUT", "application/connection-type", "{\"connectionType\":\"multi-user\"}"), 403, "multi_user_mode_prohibited");
        assertError(call("PUT", "application/linked-account/reset", "{\"password\":\"wrong\"}"), 401, "sam_authentication_failed");
        assertThat(body(call("GET", "application/sam-link", null)).path("status").asText()).isEqualTo("invalid_credentials");
        // the right password reaches the licence check, which the stand-in refuses
        assertError(call("PUT", "application/linked-account/reset", "{\"password\":\"owner-password\"}"), 500, "unexpected_sam_error");
    }

    /**
     * foo's source, version and vulnerability come from data.json; the usage count pattern only
     * needs a first digit from 1 to 9, so any non-zero count passes.
     */
    @Test
    void scaLevelFindsFilesThroughTheDataApiAndUsageStatsFollow() throws Exception {
        final JsonNode foo = foo(bomId);
        assertThat(foo.path("source").asText()).isEqualTo("SCA");
        assertThat(foo.path("versions").toString()).contains("1.2.3");
        assertThat(foo.path("vulnerabilities").toString()).contains("CVE-2020-1234");
        await(() -> Pattern.compile("usage stats of " + ACCOUNT + ": \\{\"sbomCount\": [1-9]").matcher(Files.readString(samLog)).find());
    }

    /** The data API answers 429 over one request a second; the requester waits Retry-After and asks again. */
    @Test
    void tooManyRequestsIsRetried() throws Exception {
        final ScaDataApiRequester requester = server.bean(ScaDataApiRequester.class);
        // Three lookups in a row against a limit of one per second; each must still return HIGH,
        // and the data log must show that a 429 was answered.
        for (int i = 0; i < 3; i++) {
            assertThat(requester.getVulnerability("CVE-2020-1234").getSeverity()).isEqualTo("HIGH");
        }
        assertThat(Files.readString(dataLog)).contains("\"GET /api/v1/vulnerabilities?name=CVE-2020-1234 HTTP/1.1\" 429");
    }

    /**
     * The export answers 206, while catalog add and delete answer 202, and each task is followed
     * by its finish event on the stream.
     */
    @Test
    void serverSentEvents() throws Exception {
        final String bomId = build("2.0"); // the build's events are awaited by build()
        assertThat(call("POST", "boms/" + bomId + "/export", "{\"exportData\":\"full\",\"exportFormat\":\"cyclone_dx_json\"}").statusCode()).isEqualTo(206);
        awaitEvent("finish_bom_export", "");
        final String component = foo(bomId).path("id").asText();
        assertThat(call("PATCH", "catalogs/central", "{\"type\":\"add\",\"origin\":\"" + bomId + "\",\"componentIds\":[\"" + component + "\"]}")
                .statusCode()).isEqualTo(202);
        awaitEvent("finish_catalog_add", "");
        assertThat(call("DELETE", "boms/" + bomId, null).statusCode()).isEqualTo(202);
        awaitEvent("finish_bom_delete", "");
    }

    /** The starter's actuator info contributor, and its request parsers tagging each traced request. */
    @Test
    void starterInfoAndTracingTags() throws Exception {
        // The actuator is reached on the server's port directly rather than through server.url.
        assertThat(body(HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port() + "/actuator/info")).build(),
                HttpResponse.BodyHandlers.ofString())).at("/sca/application").asText()).isEqualTo("scar");
        // A three-part bearer token whose middle part is the Base64 of a JSON object with id a1
        // and type USER, which the parser turns into the account tags.
        final String token = "eyJhbGciOiJIUzUxMiJ9." + Base64.getEncoder().withoutPadding()
                .encodeToString("{\"id\":\"a1\",\"type\":\"USER\"}".getBytes()) + ".c2ln";
        final Map<String, String> tags = new HashMap<>();
        // The parser bean gets an inline request that answers only the Authorization header, and a
        // SpanCustomizer that stores each tag in the map.
        server.context().getBean("sleuthHttpServerRequestParser", HttpRequestParser.class).parse(new HttpServerRequest() {
            public String method() { return "GET"; }
            public String path() { return "/resources/boms"; }
            public String url() { return "http://localhost/resources/boms"; }
            public String header(String name) { return "Authorization".equals(name) ? "Bearer " + token : null; }
            public Object unwrap() { return this; }
        }, null, new SpanCustomizer() {
            public SpanCustomizer name(String name) { return this; }
            public SpanCustomizer tag(String key, String value) { tags.put(key, value); return this; }
            public SpanCustomizer annotate(String value) { return this; }
        });
        // http.token is expected as the hex SHA-256 of the whole token string rather than the
        // token itself.
        assertThat(tags).containsEntry("instance.scar", "scar-server").containsEntry("account.id", "a1").containsEntry("account.type", "USER")
                .containsEntry("http.token", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes())));
    }

    /**
     * bundles/en is expected to answer with an "error" field. The locale is changed to fr and
     * checked, and the finally restores the language read first so later tests see the original
     * default.
     */
    @Test
    void systemEndpoints() throws Exception {
        assertThat(body(call("GET", "system/info", null)).at("/application/homePath").asText()).isEqualTo(server.home().toString());
        assertThat(body(call("GET", "system/bundles/en", null)).has("error")).isTrue();
        final String language = body(call("GET", "system/locales/default", null)).path("language").asText();
        try {
            assertThat(call("PUT", "system/locales/default", "{\"language\":\"fr\"}").statusCode()).isEqualTo(202);
            assertThat(body(call("GET", "system/locales/default", null)).path("language").asText()).isEqualTo("fr");
        } finally {
            call("PUT", "system/locales/default", "{\"language\":\"" + language + "\"}");
        }
    }

    /**
     * Navigate ids are the base64url of absolute path strings, built with id(); the parent of lib
     * is the source folder itself.
     */
    @Test
    void navigateOverFolders() throws Exception {
        final String root = id(src), lib = id(src.resolve("lib")), core = id(src.resolve("lib/foo/core.js"));
        assertThat(body(call("GET", "navigate/system-root", null)).path("path").asText()).isEqualTo("/");
        assertThat(body(call("GET", "navigate/scanner-root", null)).path("type").asText()).isEqualTo("FOLDER");
        assertThat(body(call("GET", "navigate/" + core, null)).path("type").asText()).isEqualTo("FILE");
        assertThat(body(call("GET", "navigate/" + lib + "/parent", null)).path("path").asText()).isEqualTo(src.toString());
        // a file's view links to its parent too
        assertThat(body(call("GET", "navigate/" + core + "/parent", null)).path("path").asText()).isEqualTo(src.resolve("lib/foo").toString());
        // The source root has only lib as a child, and the route from root to core.js lists each
        // folder on the way; asking from a file back to its ancestor gives 400, and a path that
        // does not exist gives 404.
        assertThat(body(call("GET", "navigate/" + root + "/children", null)).findValuesAsText("title")).containsExactly("lib");
        assertThat(body(call("GET", "navigate/" + root + "/to/" + core, null)).findValuesAsText("title")).contains("lib", "foo", "core.js");
        assertError(call("GET", "navigate/" + core + "/to/" + root, null), 400, "incompatible_paths");
        assertError(call("GET", "navigate/" + id(src.resolve("none")), null), 404, "invalid_path");
    }

    @Test
    void productsProjectsAndKpiRecompute() throws Exception {
        // Product and project ids are read from the BOM built in start(), whose project is "app".
        final JsonNode bom = body(call("GET", "boms/" + bomId, null));
        final String product = bom.at("/product/id").asText(), project = bom.at("/project/id").asText();
        assertThat(body(call("GET", "products/" + product + "/projects/" + project, null)).path("name").asText()).isEqualTo("app");
        assertThat(body(call("GET", "projects/" + project, null)).path("name").asText()).isEqualTo("app");
        assertThat(body(call("GET", "projects/" + project + "/versions", null)).findValuesAsText("name")).contains("1.0");
        assertThat(body(call("GET", "projects/" + project + "/kpis", null)).size()).isPositive();
        final JsonNode last = body(call("GET", "projects/" + project + "/last-bom-build-configuration", null));
        // The last build configuration repeats the FULL_DETECT level of build() and links its
        // source folder to the navigate resource.
        assertThat(last.at("/scanners/sca/level").asText()).isEqualTo("FULL_DETECT");
        assertThat(last.at("/links/0/href").asText()).isEqualTo("/resources/navigate/" + last.at("/source/folderId").asText());
        assertThat(body(call("POST", "kpis/recompute", "{\"bomId\":\"" + bomId + "\"}")).path("taskId").asText()).isNotBlank();
        // An id that names no BOM gives 404 bom_not_found.
        assertError(call("POST", "kpis/recompute", "{\"bomId\":\"IzIyOjk5OQ==\"}"), 404, "bom_not_found");
    }

    /**
     * Ordered last because it shuts the server down; the disconnect event and an inactive context
     * show the close went through, whether or not the DELETE got its answer.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void closeSendsDisconnectAndStops() throws Exception {
        try {
            call("DELETE", "application", null);
        } catch (java.io.IOException closedWhileStopping) {
            // the context closes inside the request, so the answer may never come
        }
        awaitEvent("disconnect", "");
        await(() -> !server.context().isActive());
    }

    /**
     * Starts a FILE build of the source folder with SCA at FULL_DETECT and returns the new BOM's
     * id. The last path segment of Location identifies the task; the matching finish_bom_build
     * line starts with "data:", whose five characters are cut before the JSON is read.
     */
    static String build(final String version) throws Exception {
        final HttpResponse<String> response = call("POST", "boms", "{\"product\":\"shop\",\"project\":\"app\",\"version\":\"" + version
                + "\",\"licensePolicy\":\"LP1\",\"source\":{\"type\":\"FILE\",\"folderId\":\"" + id(src)
                + "\"},\"scanners\":{\"sca\":{\"enabled\":true,\"level\":\"FULL_DETECT\"}}}");
        assertThat(response.statusCode()).isEqualTo(206);
        final String location = response.headers().firstValue("Location").orElseThrow();
        return JSON.readTree(awaitEvent("finish_bom_build", location.substring(location.lastIndexOf('/') + 1)).substring(5))
                .at("/data/bomId").asText();
    }

    static JsonNode foo(final String bomId) throws Exception {
        // findParents("name") returns every object holding a name field at any depth; the first
        // one named foo is taken, and orElseThrow fails the test when there is none.
        return body(call("GET", "boms/" + bomId + "/components", null)).findParents("name").stream()
                .filter(c -> c.path("name").asText().equals("foo")).findFirst().orElseThrow();
    }

    static String awaitEvent(final String type, final String text) throws Exception {
        // Matches on the raw text of each line, so the type must appear as "type":"..." with no
        // space; an empty text matches any line of that type.
        final Predicate<String> match = l -> l.contains("\"type\":\"" + type + "\"") && l.contains(text);
        await(() -> EVENTS.stream().anyMatch(match));
        // Returns the earliest matching line held in EVENTS.
        return EVENTS.stream().filter(match).findFirst().orElseThrow();
    }

    /**
     * Checks the status, then the code field of the JSON body.
     */
    static void assertError(final HttpResponse<String> response, final int status, final String code) throws Exception {
        assertThat(response.statusCode()).isEqualTo(status);
        assertThat(body(response).path("code").asText()).isEqualTo(code);
    }

    static HttpResponse<String> call(final String method, final String path, final String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(server.url(path))).header("Accept", "application/json")
                .header("Content-Type", "application/json").method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Parses the body without checking the status.
     */
    static JsonNode body(final HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    /**
     * Base64url of the path string, the form that navigate ids and folderId take.
     */
    static String id(final Path path) {
        return Normalizes.encodeBase64URL(path.toString());
    }

    /**
     * Lowercase hex SHA-256 of the file's bytes, the form data.json lists under files.
     */
    static String sha(final Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /**
     * Like a BooleanSupplier but allowed to throw, so checks can read files or call the server.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 100 ms for up to 90 seconds; the check runs before the time test, so a condition
     * met on the last try still passes, and a timeout fails as an assertion.
     */
    static void await(final Check check) throws Exception {
        final long end = System.currentTimeMillis() + 90_000;
        while (!check.ok()) {
            assertThat(System.currentTimeMillis()).as("condition not reached in time").isLessThan(end);
            Thread.sleep(100);
        }
    }

    /** A stand-in of stubs/ on the given port with its output in a log file the tests read. */
    static Process stub(final int port, final String script, final Path log, final String... args) throws Exception {
        // -u keeps Python output unbuffered so log lines such as the secret key reach the file as
        // they are written; the script path is relative to stubs/ under the working directory.
        final List<String> command = new java.util.ArrayList<>(List.of("python3", "-u", "stubs/" + script, "--port", String.valueOf(port)));
        command.addAll(List.of(args));
        // Stderr goes into the same log as stdout.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Ready once a TCP connection to the port succeeds; if the process has exited, the wait
        // fails at once with its log as the message.
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                assertThat(process.isAlive()).as(Files.readString(log)).isTrue();
                return false;
            }
        });
        return process;
    }

    /**
     * Port 0 lets the system pick a free port; the socket closes on return so the stub can bind
     * that port.
     */
    static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
