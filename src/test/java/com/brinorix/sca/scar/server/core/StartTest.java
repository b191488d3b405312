package com.brinorix.sca.scar.server.core;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: a new home is created and initialised (V1's restart included) and reaches READY;
 * a second start on the same home runs the migrations instead and reaches READY too.
 */
class StartTest {

    @Test
    void firstAndSecondStart() throws Exception {
        final Path home = Files.createTempDirectory("scar-home");
        ScarTestServer server = ScarTestServer.start(home);
        assertTrue(Files.isDirectory(home.resolve("orientdb")));
        assertEquals(10, server.bean(LicenseDao.class).count());
        assertTrue(server.bean(LicensePolicyDao.class).count() > 0);
        assertEquals(1, server.bean(UserRoleDao.class).findAllDetailed().size());
        server.stop();

        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n");
        server = ScarTestServer.start(home);
        assertEquals(10, server.bean(LicenseDao.class).count());
        server.stop();
    }
}
