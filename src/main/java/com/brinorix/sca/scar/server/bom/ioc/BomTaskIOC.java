/*
 * Creates the executors for BOM build, delete and export tasks and the BomTaskService that uses
 * them, taking BomWriter, BomExporter and ProductWriter from BomIOC. All three executors share one
 * injected ExecutorService. They differ in the number passed beside it and in the broadcaster
 * attached as a listener. The build executor reads that number from configuration, while delete
 * and export use fixed values.
 */
package com.brinorix.sca.scar.server.bom.ioc;

import com.brinorix.sca.scar.server.analyzer.BomCreator;
import com.brinorix.sca.scar.server.api.handler.BomBuildBroadcaster;
import com.brinorix.sca.scar.server.api.handler.BomDeleteBroadcaster;
import com.brinorix.sca.scar.server.api.handler.BomExportBroadcaster;
import com.brinorix.sca.scar.server.application.configuration.BomProperties;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.configuration.TaskExecutorProperties;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.bom.domain.BomDelete;
import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.handler.BomExporter;
import com.brinorix.sca.scar.server.bom.handler.BomWriter;
import com.brinorix.sca.scar.server.bom.handler.ProductWriter;
import com.brinorix.sca.scar.server.bom.service.BomTaskService;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.system.resolver.PathResolver;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BomTaskIOC {

    @Bean
    public TaskExecutor<BomBuild> bomBuildSCArExecutor(BomBuildBroadcaster broadcaster,
                                                       ScarServerProperties scarServerProperties,
                                                       ExecutorService executorService) {
        // Each map step stops at a null. If the properties bean, its bom section or its builder
        // section is missing, orElseGet creates a fresh TaskExecutorProperties and its default
        // parallel value is used. For example, with bom set but builder null, the second map is
        // empty, so the default object supplies the value.
        Integer parallel = Optional.ofNullable(scarServerProperties).map(ScarServerProperties::getBom)
                .map(BomProperties::getBuilder).orElseGet(TaskExecutorProperties::new).getParallel();

        TaskExecutor<BomBuild> taskExecutor = new TaskExecutor<>(executorService, parallel);
        taskExecutor.addListener(broadcaster);

        return taskExecutor;
    }

    @Bean
    public TaskExecutor<BomDelete> bomDeleteSCArExecutor(BomDeleteBroadcaster broadcaster,
                                                         ExecutorService executorService) {
        // Fixed at 4, unlike the configurable build executor above.
        TaskExecutor<BomDelete> taskExecutor = new TaskExecutor<>(executorService, 4);
        taskExecutor.addListener(broadcaster);

        return taskExecutor;
    }

    @Bean
    public TaskExecutor<BomExport> bomExportSCArExecutor(BomExportBroadcaster broadcaster,
                                                         ExecutorService executorService) {
        // Fixed at 1, the same value the catalog executor in BomIOC uses.
        TaskExecutor<BomExport> taskExecutor = new TaskExecutor<>(executorService, 1);
        taskExecutor.addListener(broadcaster);

        return taskExecutor;
    }

    /**
     * The three TaskExecutor parameters differ only in their type argument, and Spring matches
     * each one to the bean of that exact type. The constructor call keeps them in build, delete,
     * export order.
     */
    @Bean
    public BomTaskService bomTaskService(BomDao bomDao, BomCreator bomCreator,
                                         BomWriter bomWriter, BomExporter bomExporter,
                                         ProductWriter productWriter, PathResolver pathResolver,
                                         KPIComputer kpiComputer, SamUsageStatsUpdater samUsageStatsUpdater,
                                         TaskExecutor<BomBuild> bomBuildTaskExecutor,
                                         TaskExecutor<BomDelete> bomDeleteTaskExecutor,
                                         TaskExecutor<BomExport> bomExportTaskExecutor,
                                         FilesUtils filesUtils) {
        return new BomTaskService(bomDao, bomCreator, bomWriter, bomExporter,
                productWriter, pathResolver, kpiComputer, samUsageStatsUpdater,
                bomBuildTaskExecutor, bomDeleteTaskExecutor, bomExportTaskExecutor, filesUtils);
    }
}
