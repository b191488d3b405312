/*
 * Builds the REST view objects for KPIs from a KPI vertex. countersFrom reads five scalar counters
 * and uses -1 for any counter the vertex lacks. from wraps those counters together with nine
 * aggregated maps, one for each grouping of components or files. Each map is passed through
 * copyMap, so the view holds new map objects rather than the ones the vertex returned.
 */
package com.brinorix.sca.scar.server.kpi.transformer;

import com.brinorix.sca.scar.server.kpi.domain.KPI;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * KPIView transformer (DTO <-> domain object)
 */
public final class KpiTransformer {

    /**
     * The private constructor throws, so the class cannot be instantiated even through reflection;
     * all its methods are static.
     */
    private KpiTransformer() {
        throw new AssertionError();
    }

    /**
     * Transform a kpi vertex element into a counter object
     *
     * @param kpiVertex A kpi vertex
     * @return A CounterView object
     */
    public static CounterView countersFrom(KPIVertex kpiVertex) {
        // A null vertex yields a CounterView with no counters set, so its values are the builder
        // defaults. A present vertex yields -1 for each missing counter through the getKPI
        // default, e.g. a vertex holding only files=12 gives files 12 and -1 for the other four.
        return Optional.ofNullable(kpiVertex)
                .map(kpis -> CounterView.builder()
                        .components(kpis.getKPI(KPI.components, -1L))
                        .files(kpis.getKPI(KPI.files, -1L))
                        .snippets(kpis.getKPI(KPI.snippets, -1L))
                        .licenses(kpis.getKPI(KPI.licenses, -1L))
                        .vulnerabilities(kpis.getKPI(KPI.vulnerabilities, -1L)).build())
                .orElseGet(CounterView.builder()::build);
    }

    /**
     * Transform a kpi vertex element into a KPI view object
     *
     * @param kpiVertex A kpi vertex
     * @return A KPIsView
     */
    public static KPIsView from(KPIVertex kpiVertex) {
        // kpiVertex must not be null here: countersFrom tolerates null, but the map lookups below
        // call it directly.
        final var view = new KPIsView();

        view.setCounters(countersFrom(kpiVertex));
        // A missing aggregated KPI falls back to an empty map, so every map field of the view ends
        // up as a map and never as null.
        view.setComponentsByCategory(copyMap(kpiVertex.getAggregatedKPI(KPI.components_byCategories, Collections.emptyMap())));
        view.setComponentsByCompliance(copyMap(kpiVertex.getAggregatedKPI(KPI.components_byCompliances, Collections.emptyMap())));
        view.setComponentsByObsolescence(copyMap(kpiVertex.getAggregatedKPI(KPI.components_byObsolescence, Collections.emptyMap())));
        view.setComponentsByVulnerability(copyMap(kpiVertex.getAggregatedKPI(KPI.components_ByVulnerabilities, Collections.emptyMap())));
        view.setComponentsTop10Language(copyMap(kpiVertex.getAggregatedKPI(KPI.components_top10Languages, Collections.emptyMap())));
        view.setComponentsTop10License(copyMap(kpiVertex.getAggregatedKPI(KPI.components_top10Licenses, Collections.emptyMap())));
        view.setComponentsTop10Topic(copyMap(kpiVertex.getAggregatedKPI(KPI.components_top10Topics, Collections.emptyMap())));

        view.setFilesBySource(copyMap(kpiVertex.getAggregatedKPI(KPI.files_bySources, Collections.emptyMap())));
        view.setFilesTop10Extension(copyMap(kpiVertex.getAggregatedKPI(KPI.files_top10Extensions, Collections.emptyMap())));

        return view;
    }

    /**
     * The map is rebuilt with Collectors.toMap, which rejects null values with a
     * NullPointerException; duplicate keys cannot arise, since the entries come from a single map.
     */
    private static Map<String, Number> copyMap(Map<String, Number> original) {
        return original.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
