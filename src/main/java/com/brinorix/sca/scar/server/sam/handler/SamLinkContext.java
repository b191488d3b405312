/*
 * Holds the process-wide SAM link state in one static AtomicReference, starting with a null secret
 * key, null tokens, a null account and status UNKNOWN. Each update swaps in the state returned by
 * the matching with method and returns that new state.
 */
package com.brinorix.sca.scar.server.sam.handler;

import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamAuthTokens;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.domain.SamLinkStatus;

import java.util.concurrent.atomic.AtomicReference;

public class SamLinkContext {

    private static final AtomicReference<SamLinkState> linkState = new AtomicReference<>(new SamLinkState(null, null, null, SamLinkStatus.UNKNOWN));

    public static SamLinkState get() {
        return linkState.get();
    }

    public static SamLinkState updateSecretKey(String secretKey) {
        // updateAndGet may rerun the lambda if another thread changes the state first, so each
        // update applies to the latest state and the lambda must stay free of side effects.
        return linkState.updateAndGet(state -> state.withSecretKey(secretKey));
    }

    public static SamLinkState updateAuthTokens(SamAuthTokens authTokens) {
        return linkState.updateAndGet(state -> state.withAuthTokens(authTokens));
    }

    public static SamLinkState updateSamAccount(SamAccount samAccount) {
        return linkState.updateAndGet(state -> state.withSamAccount(samAccount));
    }

    public static SamLinkState updateLinkStatus(SamLinkStatus status) {
        return linkState.updateAndGet(state -> state.withLinkStatus(status));
    }
}
