/*
 * Spring configuration that wires the KPI feature: a KPIDao over the OrientDB pool, a TaskExecutor
 * for BomBaseKPI work sized from configuration, an AggregatedDataFetcher over the BOM, component,
 * license and file DAOs, a KPIComputer that gets all of these, and a RecomputeService on top of
 * the computer. Spring resolves each bean method's parameters by type, so the order of the methods
 * does not matter.
 */
package com.brinorix.sca.scar.server.kpi.ioc;

import com.brinorix.sca.scar.server.application.configuration.KpiProperties;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.TaskExecutorProperties;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.kpi.domain.BomBaseKPI;
import com.brinorix.sca.scar.server.kpi.handler.AggregatedDataFetcher;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.kpi.service.RecomputeService;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.orientechnologies.orient.core.db.ODatabasePool;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KPIIOC {

    @Bean
    public KPIDao kpiDao(ODatabasePool databasePool) {
        return new KPIDao(databasePool);
    }

    @Bean
    public TaskExecutor<BomBaseKPI> bomKPIBaseTaskExecutor(ScarServerProperties scarServerProperties, ExecutorService executorService) {
        // Each map step yields empty when its getter returns null, so a missing kpi, recompute or
        // parallel setting falls back to a parallelism of 5. For example, with no recompute
        // section, getRecompute returns null and the result is 5. Optional.of still needs the
        // properties bean itself to be non-null.
        return new TaskExecutor<>(
                executorService,
                Optional.of(scarServerProperties).map(ScarServerProperties::getKpi).map(KpiProperties::getRecompute).map(TaskExecutorProperties::getParallel).orElse(5)
        );
    }

    @Bean
    public AggregatedDataFetcher aggregatedDataFetcher(BomDao bomDao, ComponentDao componentDao, LicenseDao licenseDao, FileDao fileDao) {
        return new AggregatedDataFetcher(bomDao, componentDao, licenseDao, fileDao);
    }

    /**
     * The executor parameter is the bean built by bomKPIBaseTaskExecutor, matched by its generic
     * type TaskExecutor<BomBaseKPI>.
     */
    @Bean
    public KPIComputer kpiComputer(KPIDao kpiDao, AggregatedDataFetcher dataFetcher, BomDao bomDao, ComponentDao componentDao, FileDao filedao, SnippetDao snippetDao, LicenseDao licenseDao, LicensePolicyDao licensePolicyDao, VulnerabilityDao vulnerabilityDao, TaskExecutor<BomBaseKPI> bomBaseKPIExecutor) {
        return new KPIComputer(kpiDao, dataFetcher, bomDao, componentDao, filedao, snippetDao, licenseDao, licensePolicyDao, vulnerabilityDao, bomBaseKPIExecutor);
    }

    @Bean
    public RecomputeService recomputeService(KPIComputer kpiComputer, BomDao bomDao) {
        return new RecomputeService(kpiComputer, bomDao);
    }
}
