package com.brinorix.sca.scar.server.component.handler;

import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Sort keys of a component: the worst compliance of its licenses and the worst severity of its
 * vulnerabilities. A key is the 1-based position of that worst level in the orders below, 0 when
 * the component has no license (no vulnerability).
 */
public final class ComponentSortHandler {

    /**
     * Compliance levels from the least to the most risky.
     */
    public static final List<String> LICENSE_ORDER = List.of("YES", "CONDITIONAL", "UNKNOWN", "NO");

    /**
     * Vulnerability levels from the least to the most severe.
     */
    public static final List<String> VULNERABILITY_ORDER = List.of("UNKNOWN", "LOW", "MEDIUM", "HIGH", "CRITICAL");

    private ComponentSortHandler() {
        throw new AssertionError();
    }

    /**
     * A license missing from the BOM's policy counts as UNKNOWN.
     */
    public static int computeLicenseSortIndex(Collection<? extends LicenseVertex> componentLicenses,
                                              Collection<? extends BomLicenseVertex> bomPolicyLicenses) {
        final Map<String, String> compliances = Optional.ofNullable(bomPolicyLicenses).stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(LicenseVertex::getSpdxId, l -> l.getComplianceLevel().name(), (l1, l2) -> l1));
        // Example: licenses at YES (1) and NO (4) give 4; a null or empty collection gives 0,
        // which sorts below a lone YES.
        return Optional.ofNullable(componentLicenses).stream()
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(l -> compliances.getOrDefault(l.getSpdxId(), "UNKNOWN"))
                .mapToInt(level -> rank(LICENSE_ORDER, level, "UNKNOWN"))
                .max()
                .orElse(0);
    }

    /**
     * A vulnerability with an unknown severity counts as UNKNOWN.
     */
    public static int computeVulnerabilitySortIndex(Collection<? extends VulnerabilityVertex> vulnerabilities) {
        // Example: LOW (2) and CRITICAL (5) give 5; a null severity ranks as UNKNOWN (1), and no
        // vulnerability gives 0.
        return Optional.ofNullable(vulnerabilities).stream()
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .mapToInt(v -> rank(VULNERABILITY_ORDER, v.getSeverity(), "UNKNOWN"))
                .max()
                .orElse(0);
    }

    private static int rank(List<String> order, String level, String fallback) {
        // A level outside the order, null included, takes the fallback's position; the +1 keeps 0
        // free for "none".
        final int index = order.indexOf(level);
        return (index < 0 ? order.indexOf(fallback) : index) + 1;
    }
}
