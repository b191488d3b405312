/*
 * Checks how a server with no configuration yet answers, by status and mode, through plain HTTP
 * calls. start() writes a one-account JSON file, starts the SAM stub on it and points the server's
 * authentication, accounts and publik services at the stub's port. call sends JSON requests, and
 * body asserts the status before parsing the reply.
 */
package com.brinorix.sca.scar.server.api;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder.ServerStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The API of a new server, not initialised yet, linked to the SAM stand-in (which refuses the licence check). */
class ApiBeforeInitialisationTest {

    static final HttpClient HTTP = HttpClient.newHttpClient();
    static Process sam;
    static ScarTestServer server;

    @BeforeAll
    static void start() throws Exception {
        // A temp file holding one account as a JSON array, given to the SAM stub with --data.
        final Path accounts = Files.createTempFile("accounts", ".json");
        Files.writeString(accounts, "[{\"email\":\"owner@example.com\",\"password\":\"owner-password\",\"firstName\":\"O\",\"lastName\":\"W\"}]");
        sam = ScarTestServer.stub("sam/sam_server.py", "--data", accounts.toString());
        final int port = ScarTestServer.stubPort(sam);
        server = ScarTestServer.start("--sca.clients.sam.security.authentication.port=" + port,
                "--sca.clients.sam.services.accounts.port=" + port, "--sca.clients.sam.services.publik.port=" + port);
    }

    @AfterAll
    static void stop() {
        sam.destroy();
        server.stop();
    }

    /**
     * Uninitialised, the configuration still answers with its mode while other resources answer
     * 403 server_not_initialized; under RESTARTING even the configuration gives 503, yet the
     * default locale still answers.
     */
    @Test
    void gatesByStatusAndMode() throws Exception {
        assertThat(body(call("GET", "application/configuration", null), 200).path("mode").asText()).isEqualTo("UNINITIALIZED");
        assertThat(body(call("GET", "boms", null), 403).path("code").asText()).isEqualTo("server_not_initialized");
        assertThat(body(call("GET", "system/info", null), 403).path("code").asText()).isEqualTo("server_not_initialized");
        // The status holder is a bean of the running server, so changing it affects every later
        // request; the finally puts READY back whatever the assertions do, since the other tests
        // of this class use the same server.
        final ServerStatusHolder status = server.bean(ServerStatusHolder.class);
        status.setStatus(ServerStatus.RESTARTING);
        try {
            assertThat(body(call("GET", "application/configuration", null), 503).path("code").asText()).isEqualTo("server_not_ready");
            assertThat(body(call("GET", "system/locales/default", null), 200).has("language")).isTrue();
        } finally {
            status.setStatus(ServerStatus.READY);
        }
    }

    /**
     * Both initialisation types fail at the licence check with 500, and the refusal must leave no
     * scar.yml in the server home and the mode still UNINITIALIZED.
     */
    @Test
    void initialiseIsRefusedByTheLicenceCheck() throws Exception {
        assertThat(body(call("POST", "application/initialize",
                "{\"type\":\"existing\",\"email\":\"owner@example.com\",\"password\":\"owner-password\"}"), 500).path("code").asText())
                .isEqualTo("unexpected_sam_error");
        assertThat(body(call("POST", "application/initialize",
                "{\"type\":\"new\",\"firstName\":\"N\",\"lastName\":\"U\",\"email\":\"new@example.com\",\"password\":\"new-password\"}"), 500)
                .path("code").asText()).isEqualTo("unexpected_sam_error");
        assertThat(server.home().resolve("scar.yml")).doesNotExist();
        assertThat(body(call("GET", "application/configuration", null), 200).path("mode").asText()).isEqualTo("UNINITIALIZED");
    }

    /**
     * Text that is not JSON gives json_parsing_error, while valid JSON with an unknown type value
     * gives json_mapping_error, both as 400.
     */
    @Test
    void malformedBodiesAreApiErrors() throws Exception {
        assertThat(body(call("POST", "application/initialize", "{bad"), 400).path("code").asText()).isEqualTo("json_parsing_error");
        assertThat(body(call("POST", "application/initialize", "{\"type\":\"other\"}"), 400).path("code").asText())
                .isEqualTo("json_mapping_error");
    }

    /**
     * Sends the method and path under the server's URL with JSON Accept and Content-Type headers;
     * a null body sends no body.
     */
    static HttpResponse<String> call(final String method, final String path, final String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(server.url(path))).header("Accept", "application/json")
                .header("Content-Type", "application/json").method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response body is used as the assertion description, so a wrong status shows the server's
     * answer; only then is the body parsed.
     */
    static JsonNode body(final HttpResponse<String> response, final int status) throws Exception {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        return new ObjectMapper().readTree(response.body());
    }
}
