/*
 * Immutable holder; the @With methods return a copy with one field replaced.
 */
package com.brinorix.sca.scar.server.sam.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.With;

@AllArgsConstructor
@Getter
@With
public class SamLinkState {
    private final SamAuthTokens authTokens;

    private final String secretKey;

    private final SamAccount samAccount;

    private final SamLinkStatus linkStatus;
}
