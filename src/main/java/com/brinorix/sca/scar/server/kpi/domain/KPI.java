package com.brinorix.sca.scar.server.kpi.domain;

/**
 * KPIs stored on a KPI vertex; the constant name is the property name.
 */
public enum KPI {
    /**
     * Constant names are the stored property names. Renaming one, including the capital B below,
     * leaves stored values under the old name.
     */
    components,
    files,
    snippets,
    licenses,
    vulnerabilities,
    components_byCategories,
    components_byCompliances,
    components_byObsolescence,
    components_ByVulnerabilities,
    components_top10Languages,
    components_top10Licenses,
    components_top10Topics,
    files_bySources,
    files_top10Extensions,
}
