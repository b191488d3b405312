/*
 * At startup, connects the server to SAM and then pushes usage statistics, both through the
 * injected SamAccountService. It extends NoDestroyLauncher and carries priority 70 through the
 * standard javax Priority annotation.
 */
package com.brinorix.sca.scar.server.sam.launcher;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.sam.service.SamAccountService;
import com.brinorix.sca.util.log.SCALoggerFactory;

import javax.annotation.Priority;

import org.slf4j.Logger;

@Priority(70)
public class SamConnectionLauncher extends NoDestroyLauncher {

    // ---------------------------------------------------------------------------------------------
    // Dependencies
    // ---------------------------------------------------------------------------------------------

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamConnectionLauncher.class);
    final SamAccountService samAccountService;

    public SamConnectionLauncher(SamAccountService samAccountService) {
        this.samAccountService = samAccountService;
    }

    // ---------------------------------------------------------------------------------------------
    // Launch method
    // ---------------------------------------------------------------------------------------------

    @Override
    public void launch() throws Exception {
        // Runs before the stats update. If it throws, launch stops here and the exception
        // propagates out of launch, so no stats update is attempted.
        samAccountService.establishSamConnection();
        samAccountService.updateUsageStats();
    }

}
