/*
 * Builds the breakdown maps behind a BOM's KPIs from the DAOs. Each compute method loads the BOM's
 * category rows, components, licenses or files by BOM id, turns them into a stream of keys and
 * counts them into insertion-ordered maps grouped by KPI. The private helpers do the counting:
 * count tallies keys, top keeps the ten largest plus OTHERS, and compliances and vulnerabilities
 * turn sort indexes into level names. The class keeps no state besides its four DAOs.
 */
package com.brinorix.sca.scar.server.kpi.handler;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.domain.CategoryInfo;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.handler.ComponentSortHandler;
import com.brinorix.sca.scar.server.kpi.domain.KPI;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes the aggregated KPIs of a BOM: maps from a level (category, compliance, severity...) to a
 * number of components or files. Each component is counted once per map, under its worst license
 * compliance and its worst vulnerability severity; components without license (vulnerability) are
 * not counted there. Top 10 maps sum the remaining keys under OTHERS.
 */
public class AggregatedDataFetcher {

    /**
     * Key under which top puts the summed counts of every key ranked past TOP.
     */
    private static final String OTHERS = "OTHERS";
    private static final int TOP = 10;

    private final BomDao bomDao;
    private final ComponentDao componentDao;
    private final LicenseDao licenseDao;
    private final FileDao fileDao;

    public AggregatedDataFetcher(BomDao bomDao, ComponentDao componentDao, LicenseDao licenseDao, FileDao fileDao) {
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.licenseDao = licenseDao;
        this.fileDao = fileDao;
    }

    public Map<KPI, Map<String, Number>> computeBomAggregatedKpis(String bomId) {
        final Map<KPI, Map<String, Number>> kpis = new EnumMap<>(KPI.class);
        // Rows missing a reference or a component count are dropped; rows sharing a reference are
        // added by sum, e.g. two "lib" rows of 3 and 2 give lib=5, and the LinkedHashMap keeps
        // first-seen order.
        kpis.put(KPI.components_byCategories, bomDao.findCategoryInfo(bomId).stream()
                .filter(c -> c.getReference() != null && c.getComponents() != null)
                .collect(Collectors.toMap(CategoryInfo::getReference, CategoryInfo::getComponents, AggregatedDataFetcher::sum, LinkedHashMap::new)));
        return kpis;
    }

    public Map<KPI, Map<String, Number>> computeComponentAggregatedKpis(String bomId) {
        final Collection<BomComponentVertex> components = componentDao.findBomComponents(bomId);
        final Map<KPI, Map<String, Number>> kpis = new EnumMap<>(KPI.class);
        kpis.put(KPI.components_byCompliances, compliances(components, licenseDao.findBomLicenses(bomId)));
        // Counts the up-to-date values; components whose value is null are dropped by count.
        kpis.put(KPI.components_byObsolescence, count(components.stream().map(ComponentVertex::getUpToDate)));
        kpis.put(KPI.components_ByVulnerabilities, vulnerabilities(components));
        // distinct() per component makes each component count once per language, so a component
        // listing the same language twice adds 1, not 2; the licenses and topics maps below work
        // the same way.
        kpis.put(KPI.components_top10Languages, top(components.stream().flatMap(c -> c.getLanguages().stream().distinct())));
        kpis.put(KPI.components_top10Licenses, top(components.stream()
                .flatMap(c -> c.getLicenses().stream().map(LicenseVertex::getSpdxId).distinct())));
        kpis.put(KPI.components_top10Topics, top(components.stream().flatMap(c -> c.getTopics().stream().distinct())));
        return kpis;
    }

    /**
     * Files by source count the files of the components of each source; extensions come from the
     * file names (files without extension are left out).
     */
    public Map<KPI, Map<String, Number>> computeFileAggregatedKpis(String bomId) {
        final Map<KPI, Map<String, Number>> kpis = new EnumMap<>(KPI.class);
        // Adds up countFiles of the components of each source, merging repeated sources with sum.
        kpis.put(KPI.files_bySources, componentDao.findBomComponents(bomId).stream()
                .collect(Collectors.toMap(ComponentVertex::getSource, ComponentVertex::countFiles, AggregatedDataFetcher::sum, LinkedHashMap::new)));
        // Keeps the text after the last dot, lower-cased: "lib.tar.GZ" gives "gz", while
        // "Makefile" gives a blank and is left out.
        kpis.put(KPI.files_top10Extensions, top(fileDao.findByBom(bomId).stream()
                .map(FileVertex::getName)
                .map(name -> StringUtils.substringAfterLast(name, "."))
                .filter(StringUtils::isNotBlank)
                .map(String::toLowerCase)));
        return kpis;
    }

    /**
     * Recomputes only the compliance breakdown, the same way computeComponentAggregatedKpis builds
     * components_byCompliances.
     */
    public Map<String, Number> computeLicenseKPIForPolicyChange(String bomId) {
        return compliances(componentDao.findBomComponents(bomId), licenseDao.findBomLicenses(bomId));
    }

    /**
     * Recomputes only the vulnerability breakdown, as computeComponentAggregatedKpis builds
     * components_ByVulnerabilities.
     */
    public Map<String, Number> computeVulnerabilityKPIForVulnerabilityChange(String bomId) {
        return vulnerabilities(componentDao.findBomComponents(bomId));
    }

    private static Map<String, Number> compliances(Collection<BomComponentVertex> components, List<BomLicenseVertex> policyLicenses) {
        // The sort index is used as one-based: index n names LICENSE_ORDER entry n-1 (index 1
        // gives the first entry), and indexes of 0 or below are not counted.
        return count(components.stream()
                .map(c -> ComponentSortHandler.computeLicenseSortIndex(c.getLicenses(), policyLicenses))
                .filter(index -> index > 0)
                .map(index -> ComponentSortHandler.LICENSE_ORDER.get(index - 1)));
    }

    private static Map<String, Number> vulnerabilities(Collection<BomComponentVertex> components) {
        // Same one-based mapping as compliances, onto VULNERABILITY_ORDER.
        return count(components.stream()
                .map(c -> ComponentSortHandler.computeVulnerabilitySortIndex(c.getVulnerabilities()))
                .filter(index -> index > 0)
                .map(index -> ComponentSortHandler.VULNERABILITY_ORDER.get(index - 1)));
    }

    private static Map<String, Number> count(Stream<String> keys) {
        // Null keys are skipped; groupingBy into a LinkedHashMap keeps first-seen order and
        // counting gives Long values, e.g. a, b, a gives {a=2, b=1}; the outer copy lets the
        // result be typed as Map<String, Number>.
        return new LinkedHashMap<>(keys.filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting())));
    }

    private static Number sum(Number n1, Number n2) {
        // Merge function for toMap: adds both values as long, so Integer and Long counts combine.
        return n1.longValue() + n2.longValue();
    }

    /**
     * The ten most frequent keys, then OTHERS with the sum of the rest when there is any.
     */
    private static Map<String, Number> top(Stream<String> keys) {
        // Sorts by descending count; the sort is stable, so equal counts keep count's first-seen
        // order.
        final List<Map.Entry<String, Number>> sorted = count(keys).entrySet().stream()
                .sorted(Map.Entry.<String, Number>comparingByValue((n1, n2) -> Long.compare(n2.longValue(), n1.longValue())))
                .collect(Collectors.toList());
        final Map<String, Number> top = sorted.stream().limit(TOP)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n1, LinkedHashMap::new));
        // The remainder is always summed but only stored when there were more than TOP distinct
        // keys, e.g. 12 keys put the 11th and 12th counts under OTHERS, while exactly 10 keys add
        // no OTHERS entry.
        Optional.of(sorted.stream().skip(TOP).mapToLong(e -> e.getValue().longValue()).sum())
                .filter(others -> sorted.size() > TOP)
                .ifPresent(others -> top.put(OTHERS, others));
        return top;
    }
}
