/*
 * Runs a MULTI_USER server over HTTP against a separate SAM stub process, and all tests share that
 * one server and its owner account. start() boots a fresh home once to create its database, writes
 * scar.yml, restarts with every SAM client port pointed at the stub, and then creates the owner
 * directly through OwnerWriter. Each test logs in through its own Client, so sessions never mix.
 * The user limit lives in the static SamLinkContext, so usersAndPermissions and roles each set it
 * themselves rather than rely on test order. loginWhoamiLogoutAndOwnerReset changes the owner's
 * password and restores it at its end, because the other tests log in with "Owner-pass1!".
 */
package com.brinorix.sca.scar.server.security;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MULTI_USER mode over HTTP: login/logout with the session and CSRF cookies, the owner reset through SAM,
 * users and roles with their permission checks and error paths.
 */
class MultiUserTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String OWNER = "owner@example.com";
    /**
     * Kept so stop() can end the stub process after all tests.
     */
    private static Process sam;
    private static ScarTestServer server;

    @BeforeAll
    static void start() throws Exception {
        sam = ScarTestServer.stub("sam/sam_server.py", "--data", "stubs/sam/accounts.example.json");
        final int samPort = ScarTestServer.stubPort(sam);
        // A new temporary home for each run, so the first start below always meets an empty home.
        final Path home = Files.createTempDirectory("scar-home");
        // a first start creates the database of a new home, as before the onboarding
        ScarTestServer.start(home).stop();
        // Written after the first start, so the second start runs with mode INITIALIZED and the
        // MULTI_USER connection type.
        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n    connectionType: MULTI_USER\n");
        // Gateway, authentication, accounts and publik are all given the same stub port, so each
        // SAM call the server makes reaches that one process.
        server = ScarTestServer.start(home, "--sca.clients.sam.gateway=http://localhost:" + samPort,
                "--sca.clients.sam.security.authentication.port=" + samPort,
                "--sca.clients.sam.services.accounts.port=" + samPort,
                "--sca.clients.sam.services.publik.port=" + samPort);
        // Created through the bean rather than over HTTP; this password is the one every test logs
        // in with.
        server.bean(OwnerWriter.class).createOwnerAccount(OWNER, "Owner-pass1!");
    }

    @AfterAll
    static void stop() {
        sam.destroy();
        // server is still null when start() failed before the second start returned, so stop is
        // skipped then.
        if (server != null) {
            server.stop();
        }
    }

    /** The account SAM would give: up to maxUsers users besides the owner. */
    private static void maxUsers(int maxUsers) {
        // Replaces the whole account in the shared context with one that only sets maxUsers, so
        // later requests see the new limit at once.
        SamLinkContext.updateSamAccount(SamAccount.builder()
                .sbomConfiguration(SBomConfiguration.builder().maxUsers(maxUsers).build()).build());
    }

    @Test
    void loginWhoamiLogoutAndOwnerReset() throws Exception {
        final Client client = new Client();
        // Without a session the users list is refused.
        assertEquals(401, client.status("GET", "users", null));
        final HttpResponse<String> refused = client.send("POST", "auth/login", credentials(OWNER, "wrong"));
        assertEquals(401, refused.statusCode());
        // A refused login carries the JSON error code "bad_credentials" in its body, not only the
        // status.
        assertEquals("bad_credentials", JSON.readTree(refused.body()).get("code").asText());

        assertEquals(200, client.login(OWNER, "Owner-pass1!"));
        assertEquals(OWNER, client.json("GET", "users/whoami", null).get("email").asText());
        assertEquals(200, client.status("POST", "auth/logout", null));
        // After logout, whoami answers 204 with no body, not 401 as the users list does just
        // after.
        assertEquals(204, client.status("GET", "users/whoami", null));
        assertEquals(401, client.status("GET", "users", null));

        // the owner's password is reset to its SAM password, once SAM accepts it
        assertTrue(client.status("POST", "auth/reset", credentials(OWNER, "not-the-sam-one")) >= 400);
        assertEquals(202, client.status("POST", "auth/reset", credentials(OWNER, "change-me-please")));
        assertEquals(200, client.login(OWNER, "change-me-please"));
        // Puts back the start password, so the other tests, which log in with it, pass whatever
        // order JUnit picks.
        server.bean(OwnerWriter.class).resetOwnerAccount(OWNER, "Owner-pass1!");
    }

    @Test
    void usersAndPermissions() throws Exception {
        final Client owner = new Client();
        owner.login(OWNER, "Owner-pass1!");
        final JsonNode ownerView = owner.json("GET", "users/whoami", null);
        // The id of the role whose type is DEFAULT, used for every user this test creates.
        final String defaultRole = defaultRole(owner).get("id").asText();
        // One user besides the owner, so the second create below hits the limit.
        maxUsers(1);

        // created() asserts the 201 and turns the Location header into an API path such as
        // users/42.
        final String userPath = created(owner.send("POST", "users", user("user@example.com", defaultRole, "User-pass1!")));
        assertEquals("user@example.com", owner.json("GET", userPath, null).get("email").asText());
        // The owner and the new user.
        assertEquals(2, owner.json("GET", "users", null).size());
        // the limit from the SAM account: owner + 1
        assertEquals(500, owner.status("POST", "users", user("other@example.com", defaultRole, "User-pass1!")));
        // Raised to 3 so that the next two refusals come from the duplicate email and the weak
        // password, not from the limit.
        maxUsers(3);
        assertEquals(409, owner.status("POST", "users", user("user@example.com", defaultRole, "User-pass1!")));
        assertEquals(400, owner.status("POST", "users", user("weak@example.com", defaultRole, "weak")));

        // the owner can't be modified, deleted, nor its role given away, also to a new user
        final String ownerPath = "users/" + ownerView.get("id").asText();
        final String ownerRole = ownerView.get("role").get("id").asText();
        // user() with a null password leaves the password field out, as an edit does.
        assertEquals(403, owner.status("PUT", ownerPath, user(OWNER, defaultRole, null)));
        assertEquals(403, owner.status("DELETE", ownerPath, null));
        // Moving the owner's role to an existing user is refused, just as creating a user with it
        // is on the next line.
        assertEquals(403, owner.status("PUT", userPath, user("user@example.com", ownerRole, null)));
        assertEquals(403, owner.status("POST", "users", user("second@example.com", ownerRole, "User-pass1!")));

        // the default role reads users but does not write them, nor closes the server
        final Client user = new Client();
        // The login uses the password set by the owner when the user was created.
        assertEquals(200, user.login("user@example.com", "User-pass1!"));
        assertEquals(200, user.status("GET", "users", null));
        assertEquals(403, user.status("POST", "users", user("x@example.com", defaultRole, "User-pass1!")));
        assertEquals(403, user.status("POST", "roles", role("Mine", "bom.read")));
        assertEquals(403, user.status("DELETE", "application", null));

        // change password: the current one is required
        final String password = userPath + "/password";
        // A wrong current password gives 401, and the password stays unchanged.
        assertEquals(401, user.status("PUT", password, "{\"current\":\"bad\",\"password\":\"User-pass2!\"}"));
        assertEquals(202, user.status("PUT", password, "{\"current\":\"User-pass1!\",\"password\":\"User-pass2!\"}"));
        // The old password no longer logs in once the change is accepted.
        assertEquals(401, new Client().login("user@example.com", "User-pass1!"));

        // disabled by the owner, then deleted
        final String edit = "{\"email\":\"user2@example.com\",\"roleId\":\"" + defaultRole + "\",\"enabled\":false}";
        // One PUT changes the email and disables the user, and it sends no password field.
        assertEquals(202, owner.status("PUT", userPath, edit));
        final JsonNode edited = owner.json("GET", userPath, null);
        assertEquals("user2@example.com", edited.get("email").asText());
        assertEquals(false, edited.get("enabled").asBoolean());
        // Even with the new email and the current password the login is refused, since the user is
        // disabled; any status from 400 up passes.
        assertTrue(new Client().login("user2@example.com", "User-pass2!") >= 400);
        assertEquals(202, owner.status("DELETE", userPath, null));
        // After deletion the user path answers 404.
        assertEquals(404, owner.status("GET", userPath, null));
    }

    @Test
    void roles() throws Exception {
        final Client owner = new Client();
        owner.login(OWNER, "Owner-pass1!");
        // Set here so the user created below is not refused by a lower limit that another test
        // left in SamLinkContext.
        maxUsers(3);
        final String rolePath = created(owner.send("POST", "roles", role("Auditor", "bom.read")));
        // The path is roles/<id>, so the id is what follows the prefix.
        final String roleId = rolePath.substring("roles/".length());
        // A second role with the same name answers 409.
        assertEquals(409, owner.status("POST", "roles", role("Auditor", "bom.read")));

        // A PUT replaces the name and the whole permission list, which the GET below shows as two
        // entries.
        assertEquals(202, owner.status("PUT", rolePath, role("Auditors", "bom.read", "bom.write")));
        final JsonNode role = owner.json("GET", rolePath, null);
        assertEquals("Auditors", role.get("name").asText());
        assertEquals(2, role.get("permissions").size());

        // a role still assigned can't be deleted; the owner and default roles can't be changed
        final String user = created(owner.send("POST", "users", user("auditor@example.com", roleId, "User-pass1!")));
        // without bom.read, no BOM is listed
        assertEquals(202, owner.status("PUT", rolePath, role("Auditors", "license.read")));
        final Client auditor = new Client();
        assertEquals(200, auditor.login("auditor@example.com", "User-pass1!"));
        // The auditor's role now holds only license.read, so the BOM list is forbidden.
        assertEquals(403, auditor.status("GET", "boms", null));
        // Refused with 409 while the auditor still holds the role; deleting the user first lets
        // the role go.
        assertEquals(409, owner.status("DELETE", rolePath, null));
        assertEquals(202, owner.status("DELETE", user, null));
        assertEquals(202, owner.status("DELETE", rolePath, null));
        assertEquals(404, owner.status("GET", rolePath, null));

        final JsonNode defaultRole = defaultRole(owner);
        // The DEFAULT role answers 403 on delete.
        assertEquals(403, owner.status("DELETE", "roles/" + defaultRole.get("id").asText(), null));
        final String ownerRole = owner.json("GET", "users/whoami", null).get("role").get("id").asText();
        // The owner's role answers 403 on change.
        assertEquals(403, owner.status("PUT", "roles/" + ownerRole, role("Mine", "bom.read")));
    }

    /** The API path of what a 201 answer created. */
    private static String created(HttpResponse<String> created) {
        // The response body is the failure message, so a refused create shows the server's error.
        assertEquals(201, created.statusCode(), created.body());
        // Drops everything up to and including "/resources/", so a Location ending in
        // /resources/users/42 gives users/42; a missing header fails the test through orElseThrow.
        return created.headers().firstValue("Location").orElseThrow().replaceFirst(".*/resources/", "");
    }

    private static JsonNode defaultRole(Client client) throws Exception {
        // Returns the first role whose type is DEFAULT, in the order the server lists them.
        for (JsonNode role : client.json("GET", "roles", null)) {
            if ("DEFAULT".equals(role.get("type").asText())) {
                return role;
            }
        }
        throw new AssertionError("no default role");
    }

    private static String credentials(String email, String password) {
        // Plain concatenation with no escaping, so the values must not contain quotes or
        // backslashes.
        return "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
    }

    private static String user(String email, String roleId, String password) {
        // A null password leaves the field out, so the same helper builds both create and edit
        // bodies.
        return "{\"email\":\"" + email + "\",\"roleId\":\"" + roleId + "\""
                + (password == null ? "" : ",\"password\":\"" + password + "\"") + "}";
    }

    private static String role(String name, String... permissions) throws Exception {
        // Jackson writes the varargs as a JSON array, so role("A", "bom.read") gives
        // {"name":"A","permissions":["bom.read"]}.
        return "{\"name\":\"" + name + "\",\"permissions\":" + JSON.writeValueAsString(permissions) + "}";
    }

    /** A browser-like client: its own cookies (session, XSRF-TOKEN), the CSRF header sent back. */
    private static final class Client {
        /**
         * Bound to the static server, so a Client can only be made after start(); each Client gets
         * its own Browser and so its own cookies.
         */
        private final ScarTestServer.Browser browser = server.new Browser();

        int login(String email, String password) throws Exception {
            return status("POST", "auth/login", credentials(email, password));
        }

        int status(String method, String path, String body) throws Exception {
            return send(method, path, body).statusCode();
        }

        /**
         * Any status other than 200 fails the test here, so for example whoami's 204 after logout
         * must be read with status().
         */
        JsonNode json(String method, String path, String body) throws Exception {
            final HttpResponse<String> response = send(method, path, body);
            assertEquals(200, response.statusCode(), response.body());
            return JSON.readTree(response.body());
        }

        HttpResponse<String> send(String method, String path, String body) throws Exception {
            return browser.send(method, path, body);
        }
    }
}
