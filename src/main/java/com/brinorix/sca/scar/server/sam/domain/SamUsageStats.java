/*
 * Immutable usage snapshot, set once through the constructor. It holds boxed SBOM and user counts
 * that may be null, the connection type and the server version string.
 */
package com.brinorix.sca.scar.server.sam.domain;

import com.brinorix.sca.scar.server.application.domain.ApplicationConnectionType;

import lombok.Getter;

@Getter
public class SamUsageStats {

    private final Integer sbomCount;
    private final Integer userCount;
    private final ApplicationConnectionType connectionType;
    private final String serverVersion;

    public SamUsageStats(Integer sbomCount, Integer userCount, ApplicationConnectionType connectionType, String serverVersion) {
        this.sbomCount = sbomCount;
        this.userCount = userCount;
        this.connectionType = connectionType;
        this.serverVersion = serverVersion;
    }
}
