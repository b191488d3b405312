/*
 * Declares the calls the server makes to a data API. Each takes analyzer structures or string ids
 * and returns Sca* domain objects. The interface holds no state and leaves transport and error
 * handling to implementations.
 */
package com.brinorix.sca.scar.server.sam.requester;

import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.sam.domain.data.ScaDependencyResult;
import com.brinorix.sca.scar.server.sam.domain.data.ScaFingerprint;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProject;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProjectVersionList;
import com.brinorix.sca.scar.server.sam.domain.data.ScaVulnerability;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DataApiRequester {

    List<ScaFingerprint> getFingerprints(@NotNull List<FileElement> fileElements);

    ScaProject getComponent(Component component);

    ScaProjectVersionList getComponentVersions(String componentId);

    /**
     * Needs both the component id and one of its version ids.
     */
    ScaDependencyResult getDependencies(String componentId, String componentVersionId);

    ScaDependencyResult getDependenciesNext(String next);

    ScaVulnerability getVulnerability(String vulnerabilityId);
}
