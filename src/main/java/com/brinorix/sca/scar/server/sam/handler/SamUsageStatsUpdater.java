/*
 * Reports the SBOM count, user count, connection type and server version for the linked SAM
 * account. updateSamUsageStats reads the account id from SamLinkContext, builds the statistics
 * from the DAOs and properties, then sends them through SamAccountRequester and waits for the
 * reply.
 */
package com.brinorix.sca.scar.server.sam.handler;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.domain.SamUsageStats;
import com.brinorix.sca.scar.server.sam.requester.SamAccountRequester;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import reactor.core.publisher.Mono;

public class SamUsageStatsUpdater {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamUsageStatsUpdater.class);

    private final BomDao bomDao;
    private final UserDao userDao;

    private final String serverVersion;

    private final ScarServerProperties scarServerProperties;

    private final SamAccountRequester accountRequester;

    public SamUsageStatsUpdater(BomDao bomDao,
                                UserDao userDao,
                                @NotNull Supplier<String> serverVersionSupplier,
                                ScarServerProperties scarServerProperties,
                                SamAccountRequester accountRequester) {
        this.bomDao = bomDao;
        this.userDao = userDao;
        // The version is read once here, so the supplier is not asked again and later changes are
        // not reported.
        this.serverVersion = Guards.notNull(serverVersionSupplier).get();
        this.scarServerProperties = scarServerProperties;
        this.accountRequester = accountRequester;
    }

    public void updateSamUsageStats() {
        // A null account or a null id both yield an empty Optional, which is logged and ends the
        // call without sending anything.
        Optional<String> optAccountId = Optional.of(SamLinkContext.get())
                .map(SamLinkState::getSamAccount)
                .map(SamAccount::getId);
        if (optAccountId.isEmpty()) {
            LOGGER.error("[SAM Access] Unable to update SCA/SBOM usage statistics. Missing linked account id.");
            return;
        }

        String accountId = optAccountId.get();
        // getSamUsageStats runs before the request exists, so its IllegalStateException escapes
        // this method. Only errors from the request itself are logged and turned into an empty
        // result, which block() then returns as null after waiting.
        this.accountRequester.updateUsageStats(accountId, getSamUsageStats())
                .doOnError(e -> LOGGER.error("[SAM Access] Unable to update SCA/SBOM usage statistics", e))
                .onErrorResume(e -> Mono.empty())
                .block();
    }

    private @NotNull SamUsageStats getSamUsageStats() {
        Integer sBomCount   = bomDao.countAll().map(Long::intValue).orElseThrow(Suppliers.illegalState("Cannot count available SBOMs"));
        Integer userCount   = userDao.countAll().map(Long::intValue).orElseThrow(Suppliers.illegalState("Cannot count registered Users"));
        ApplicationConnectionType connectionType = scarServerProperties.getConnectionType();
        // In SINGLE_USER mode the user count is always sent as 1, so three users in the database
        // still report 1; other connection types report the counted users.
        return new SamUsageStats(sBomCount, ApplicationConnectionType.SINGLE_USER.equals(connectionType) ? 1 : userCount, connectionType, serverVersion);
    }
}
