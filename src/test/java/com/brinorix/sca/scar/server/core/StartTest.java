/*
 * Starts a server twice on one temporary home to check both the fresh start and the restart that
 * upgrades older data. The first run checks the seeded database, saves the configuration through
 * ApplicationService, and reads it back with ConfigurationReader. It then degrades data directly
 * through UserRoleDao and raw BomDao commands and stops the server. The second start must repair
 * that data. The steps must run in that order, because the degraded data only counts if it is
 * written before the stop and read by the restart on the same directory.
 */
package com.brinorix.sca.scar.server.core;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.application.configuration.MutableProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.application.domain.ApplicationMode;
import com.brinorix.sca.scar.server.application.handler.ConfigurationReader;
import com.brinorix.sca.scar.server.application.service.ApplicationService;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: a new home is created and initialised (V1's restart included) and reaches READY;
 * the setup writes scar.yml, and a second start on the same home reads it, runs the migrations
 * (V1_UpdateRoles, V2, V3) and prunes what was left orphaned, and reaches READY too.
 */
class StartTest {

    @Test
    void firstAndSecondStart() throws Exception {
        // A new empty directory makes the first start take the fresh-home path; the restart later
        // reuses this same path.
        final Path home = Files.createTempDirectory("scar-home");
        ScarTestServer server = ScarTestServer.start(home);
        assertTrue(Files.isDirectory(home.resolve("orientdb")));
        // Ten seeded licences; the same count after the restart shows the migrations leave the
        // licence set at its size.
        assertEquals(10, server.bean(LicenseDao.class).count());
        assertTrue(server.bean(LicensePolicyDao.class).count() > 0);
        // A fresh home holds exactly one role, with its details loaded.
        assertEquals(1, server.bean(UserRoleDao.class).findAllDetailed().size());

        // the setup as the application API runs it: scar.yml and the owner account
        server.bean(ApplicationService.class).createAndSaveConfiguration(
                new SamAccountCredentials("account", "owner@example.org", "key"), "Owner-pass1");
        // Reads back the file just written rather than in-memory state, so the assertions check
        // what the next start will read; orElseThrow fails the test if the reader returns empty.
        final MutableProperties.ScarProperties saved = server.bean(ConfigurationReader.class)
                .readUserConfiguration(home.resolve("scar.yml"), MutableProperties.class).orElseThrow().getSca().getScar();
        assertEquals(ApplicationMode.INITIALIZED, saved.getMode());
        assertEquals(ApplicationConnectionType.SINGLE_USER, saved.getConnectionType());
        assertEquals("owner@example.org", saved.getSamUser().getEmail());
        // Saving the configuration for the first time leaves no backup copy beside scar.yml.
        assertTrue(Files.notExists(home.resolve("scar.yml.bck")));

        // data as an older version left it: an owner role missing a permission, a vulnerability named
        // by "name", SBOMs without availability, and an orphaned SBOM, project and product
        final UserRoleDao roles = server.bean(UserRoleDao.class);
        // Takes the first owner role found; the later check on the restarted server also reads
        // element zero of findByType.
        final UserRoleVertex owner = roles.findByType(UserRoleType.OWNER).get(0);
        final Set<String> fewer = new HashSet<>(owner.getPermissions());
        // Drops whichever permission the HashSet iterator yields first; the restart check expects
        // every UserPermission name back, so it does not matter which one was removed.
        fewer.remove(fewer.iterator().next());
        owner.setPermissions(fewer);
        // Saved before the stop so that the second start sees an owner role that is one permission
        // short.
        roles.save(owner);
        // Raw commands skip the DAO mapping, so records can be written in the old shape: a
        // vulnerability with only name set, and BOMs with no available field.
        server.bean(BomDao.class).execute(s -> {
            s.command("INSERT INTO VVulnerability SET name = ?", "CVE-2020-0001").close();
            s.command("CREATE VERTEX VProduct SET name = ?", "kept").close();
            s.command("CREATE VERTEX VProject SET name = ?", "kept").close();
            s.command("CREATE VERTEX VBom SET name = ?, catalog = false", "kept").close();
            // The ELink and EVersion edges chain the kept product to its project and BOM; the
            // orphan trio gets no edges and must be gone after the restart.
            s.command("CREATE EDGE ELink FROM (SELECT FROM VProduct WHERE name = ?) TO (SELECT FROM VProject WHERE name = ?)", "kept", "kept").close();
            s.command("CREATE EDGE EVersion FROM (SELECT FROM VProject WHERE name = ?) TO (SELECT FROM VBom WHERE name = ?)", "kept", "kept").close();
            s.command("CREATE VERTEX VProduct SET name = ?", "orphan").close();
            s.command("CREATE VERTEX VProject SET name = ?", "orphan").close();
            s.command("CREATE VERTEX VBom SET name = ?, catalog = false", "orphan").close();
        });
        // The server is stopped before the second start on the same home, so the restart reads the
        // data and the scar.yml written here.
        server.stop();

        server = ScarTestServer.start(home);
        assertEquals(10, server.bean(LicenseDao.class).count());
        // The owner's permissions must equal the full set of UserPermission names, so the one
        // removed earlier has been restored.
        assertEquals(Arrays.stream(UserPermission.values()).map(UserPermission::getName).collect(Collectors.toSet()),
                server.bean(UserRoleDao.class).findByType(UserRoleType.OWNER).get(0).getPermissions());
        final BomDao boms = server.bean(BomDao.class);
        // The value written into name is now found in vId, and name is null.
        assertEquals(1, count(boms, "SELECT FROM VVulnerability WHERE vId = 'CVE-2020-0001' AND name IS NULL"));
        // The kept BOM was inserted without available and now has available = true.
        assertEquals(1, count(boms, "SELECT FROM VBom WHERE name = 'kept' AND available = true"));
        // Three: the kept BOM, project and product all survive the pruning.
        assertEquals(3, count(boms, "SELECT FROM V WHERE name = 'kept' AND @class IN ['VBom', 'VProject', 'VProduct']"));
        assertEquals(0, count(boms, "SELECT FROM V WHERE name = 'orphan'"));
        server.stop();
    }

    /**
     * Runs the query inside dao.query and counts the rows of the result stream; try-with-resources
     * closes the result before the session callback returns.
     */
    private static long count(final BomDao dao, final String sql) {
        return dao.query(s -> {
            try (var result = s.query(sql)) {
                return result.stream().count();
            }
        });
    }
}
