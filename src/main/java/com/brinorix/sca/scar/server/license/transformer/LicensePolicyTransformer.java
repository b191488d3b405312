/*
 * Static helpers that turn a LicensePolicyVertex into a light or full policy view. A policy is
 * flagged as default when its id equals the given defaultId. The full form also attaches each
 * given BOM license as a full license view.
 */
package com.brinorix.sca.scar.server.license.transformer;

import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LicensePolicyView;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;
import com.brinorix.sca.scar.server.util.VertexUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class LicensePolicyTransformer {

    /**
     * Throwing here stops instantiation even by reflection; all members are static.
     */
    private LicensePolicyTransformer() {
        throw new AssertionError();
    }

    public static LightLicensePolicyView lightFrom(LicensePolicyVertex vertex, String defaultId) {
        // A null vertex raises IllegalStateException instead of returning a null view.
        return Optional.ofNullable(vertex)
            .map(lpv -> new LightLicensePolicyView(lpv.getId(), VertexUtils.encodeId(lpv), lpv.getName(),
                lpv.getTitle(), lpv.getId().equals(defaultId)))
            .orElseThrow(IllegalStateException::new);
    }

    public static LicensePolicyView from(LicensePolicyVertex vertex, String defaultId, List<BomLicenseVertex> licenses) {
        LicensePolicyView view = Optional.ofNullable(vertex)
            .map(lpv -> new LicensePolicyView(lpv.getId(), VertexUtils.encodeId(lpv), lpv.getName(), lpv.getTitle(), lpv.getId().equals(defaultId)))
            .orElseThrow(IllegalStateException::new);

        licenses.stream()
            .sorted(Comparator.comparing(LicenseVertex::getSpdxId, String.CASE_INSENSITIVE_ORDER))
            .forEach(blv -> view.addLicense(LicenseTransformer.fromFull(blv)));

        return view;
    }

}
