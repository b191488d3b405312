package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.license.model.LightLicenseView;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.License;
import org.cyclonedx.model.LicenseChoice;
import org.jetbrains.annotations.NotNull;

/**
 * Exports licences into a CycloneDX {@link LicenseChoice}. The CycloneDX schemas only accept SPDX
 * identifiers as licence ids, so other licences are written by name.
 */
public class CdxLicenseExporter {

    private final Set<String> validSpdxIds;

    /**
     * Extracts the licences, one CycloneDX licence each, in the given order; blank ids are skipped.
     */
    public LicenseChoice extractCdxLicenses(@NotNull Collection<LightLicenseView> licenses) {
        LicenseChoice choice = new LicenseChoice();
        // Distinct keeps the first occurrence, so MIT listed twice gives one licence. An empty or
        // all-blank collection gives an empty choice.
        licenses.stream()
                .map(LightLicenseView::getSpdxId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .forEach(spdxId -> {
                    License license = new License();
                    // An id outside the set, e.g. "Custom-1.0", goes to the name, never to the id.
                    if (validSpdxIds.contains(spdxId)) {
                        license.setId(spdxId);
                    } else {
                        license.setName(spdxId);
                    }
                    choice.addLicense(license);
                });
        return choice;
    }

    public CdxLicenseExporter(Set<String> validSpdxIds) {
        this.validSpdxIds = validSpdxIds;
    }
}
