/*
 * Wires the BOM side of the server as Spring beans. It builds one OrientDB pool from the bom entry
 * of the client configuration and hands that pool to every DAO created here. It then composes
 * those DAOs, along with DAOs and services defined in other configuration classes, into writers,
 * exporters and services. The DOCX and XLSX export services are built from shared formatting
 * helpers and section services, and BomExporter receives both. Spring resolves each method
 * parameter by type, so beans are created in dependency order rather than method order, and each
 * bean is one shared singleton instance.
 */
package com.brinorix.sca.scar.server.bom.ioc;

import com.brinorix.sca.scar.server.api.handler.CatalogAddBroadcaster;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.CatalogAdd;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.bom.handler.BomExporter;
import com.brinorix.sca.scar.server.bom.handler.BomWriter;
import com.brinorix.sca.scar.server.bom.handler.CatalogWriter;
import com.brinorix.sca.scar.server.bom.handler.DisplayNameResolver;
import com.brinorix.sca.scar.server.bom.handler.ProductWriter;
import com.brinorix.sca.scar.server.bom.handler.ScannerPreferenceFetcher;
import com.brinorix.sca.scar.server.bom.service.BomService;
import com.brinorix.sca.scar.server.bom.service.CatalogService;
import com.brinorix.sca.scar.server.bom.service.FileService;
import com.brinorix.sca.scar.server.bom.service.ProductService;
import com.brinorix.sca.scar.server.bom.service.export.DocxBomExportService;
import com.brinorix.sca.scar.server.bom.service.export.XlsxBomExportService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.BomInfosService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.ComponentsService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.FirstPageService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.KpisService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.LicensesService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.TocService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.VulnerabilitiesService;
import com.brinorix.sca.scar.server.bom.service.export.utils.ArrayUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.TextUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.XlsxPoiUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.global.service.GlobalService;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.RemoteDatabasePoolBuilder;
import com.brinorix.sca.scar.server.orientdb.configuration.OrientDBClientConfiguration;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;
import com.brinorix.sca.scar.server.system.service.SystemService;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orientechnologies.orient.core.db.ODatabasePool;

import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class BomIOC {

    /**
     * Returns a constructor reference, so each call of the factory creates a new ODatabasePool
     * from whatever arguments the factory's functional interface passes in. bomPoolBuilder below
     * receives it by type.
     */
    @Bean
    public RemoteDatabasePoolBuilder.DatabasePoolFactory poolFactory() {
        return ODatabasePool::new;
    }

    @Primary
    @Bean
    public RemoteDatabasePoolBuilder bomPoolBuilder(OrientDBClientConfiguration clientConfiguration,
                                                    RemoteDatabasePoolBuilder.DatabasePoolFactory poolFactory) {
        // Only the bom entry of the configured databases is read, so the connection settings for
        // this pool come from OrientDBClientConfiguration, not from this class.
        RemoteDatabase remoteDatabase = clientConfiguration.getDatabases().getBom();
        return new RemoteDatabasePoolBuilder(remoteDatabase, poolFactory);
    }

    @Primary
    @Bean
    public ODatabasePool bomPool(RemoteDatabasePoolBuilder poolBuilder,
                                 EmbeddedServer embeddedServer) {
        return poolBuilder.build(embeddedServer);
    }

    /**
     * Each DAO below receives the same primary pool instance, so all of them work against the bom
     * database.
     */
    @Bean
    public CentralDao centralDao(ODatabasePool pool) {
        return new CentralDao(pool);
    }

    @Bean
    public BomDao bomDao(ODatabasePool pool) {
        return new BomDao(pool);
    }

    @Bean
    public SnippetDao snippetDao(ODatabasePool pool) {
        return new SnippetDao(pool);
    }

    @Bean
    public FileDao fileDao(ODatabasePool pool) {
        return new FileDao(pool);
    }

    @Bean
    public FolderDao folderDao(ODatabasePool pool) {
        return new FolderDao(pool);
    }

    @Bean
    public ProductDao productDao(ODatabasePool pool) {
        return new ProductDao(pool);
    }

    @Bean
    public ProjectDao projectDao(ODatabasePool pool) {
        return new ProjectDao(pool);
    }

    /**
     * ComponentDao, LicenseDao, LicensePolicyDao, VulnerabilityDao and KPIDao are not defined here
     * and are resolved by type from other configuration classes. The remaining DAOs come from the
     * methods above, and the ObjectMapper is the shared one from the context.
     */
    @Bean
    public BomWriter bomWriter(BomDao bomDao, ComponentDao componentDao,
                               FileDao fileDao, FolderDao folderDao,
                               SnippetDao snippetDao, LicenseDao licenseDao,
                               LicensePolicyDao licensePolicyDao,
                               VulnerabilityDao vulnerabilityDao,
                               ProductDao productDao, ProjectDao projectDao,
                               CentralDao centralDao, KPIDao kpiDao,
                               ObjectMapper mapper) {
        return new BomWriter(bomDao, componentDao, fileDao, folderDao,
                snippetDao, licenseDao, licensePolicyDao, vulnerabilityDao,
                productDao, projectDao, centralDao, kpiDao, mapper);
    }
    /**
     * DocxPoiUtils is built on the same TextUtils, ArrayUtils and FilesUtils singletons that the
     * section services below receive directly, so any state those helpers hold is shared by all of
     * them.
     */
    @Bean
    public DocxPoiUtils docxPoiUtils(TextUtils textUtils, ArrayUtils arrayUtils, FilesUtils filesUtils){
        return new DocxPoiUtils(textUtils, arrayUtils, filesUtils);
    }

    /**
     * Has no collaborators; in this class only xlsxBomExportService uses it.
     */
    @Bean
    public XlsxPoiUtils xlsxPoiUtils(){
        return new XlsxPoiUtils();
    }

    @Bean
    public FilesUtils filesUtils(){
        return new FilesUtils();
    }

    @Bean
    public TextUtils textUtils(){
        return new TextUtils();
    }

    @Bean
    public ArrayUtils arrayUtils(){
        return new ArrayUtils();
    }


    /**
     * Each section service from here on is built on the shared DocxPoiUtils, and
     * DocxBomExportService later receives all of them.
     */
    @Bean
    public TocService tocService(DocxPoiUtils docxPoiUtils){
        return new TocService(docxPoiUtils);
    }

    /**
     * The bean is named componentsExportService after this method. Injection elsewhere is by type,
     * so the parameters named componentService in the vulnerabilities and licenses beans still get
     * this same instance.
     */
    @Bean
    public ComponentsService componentsExportService(DocxPoiUtils docxPoiUtils,
                                                     FilesUtils filesUtils,
                                                     TextUtils textUtils){
        return new ComponentsService(docxPoiUtils, filesUtils, textUtils);
    }

    @Bean
    public BomInfosService bomInfosService(DocxPoiUtils docxPoiUtils,
                                                           FilesUtils filesUtils){
        return new BomInfosService(docxPoiUtils, filesUtils);
    }

    /**
     * KpisService is the only section service that takes all four shared helpers.
     */
    @Bean
    public KpisService kpisService(DocxPoiUtils docxPoiUtils,
                                              FilesUtils filesUtils,
                                              TextUtils textUtils,
                                              ArrayUtils arrayUtils){
        return new KpisService(docxPoiUtils, filesUtils, textUtils, arrayUtils);
    }

    /**
     * VulnerabilitiesService depends on ComponentsService and is given VulnerabilityDao from
     * another configuration. Both the DOCX and the XLSX export services receive this one instance.
     */
    @Bean
    public VulnerabilitiesService vulnerabilitiesService(DocxPoiUtils docxPoiUtils, ComponentsService componentService, VulnerabilityDao vulnerabilityDao,
                                                                        FilesUtils filesUtils){
        return new VulnerabilitiesService(docxPoiUtils, componentService, vulnerabilityDao, filesUtils);
    }

    @Bean
    public LicensesService licensesService(DocxPoiUtils docxPoiUtils, ComponentsService componentService,
                                                          FilesUtils filesUtils, TextUtils textUtils){
        return new LicensesService(docxPoiUtils, componentService, filesUtils, textUtils);
    }

    /**
     * The first-page service needs only DocxPoiUtils and FilesUtils.
     */
    @Bean
    public FirstPageService firstPageService(DocxPoiUtils docxPoiUtils,FilesUtils filesUtils){
        return new FirstPageService(docxPoiUtils, filesUtils);
    }


    /**
     * The XLSX export reuses the vulnerabilities section service instead of having its own, so a
     * change to that service can reach both export formats.
     */
    @Bean
    public XlsxBomExportService xlsxBomExportService(XlsxPoiUtils xlsxPoiUtils, FilesUtils filesUtils, VulnerabilitiesService vulnerabilitiesService) {
        return new XlsxBomExportService(xlsxPoiUtils, filesUtils, vulnerabilitiesService);
    }

    @Bean
    public DocxBomExportService docxBomExportService(DocxPoiUtils docxPoiUtils,
                                                                    TocService tocService,
                                                                    ComponentsService componentsExportService,
                                                                    FilesUtils filesUtils,
                                                                    BomInfosService bomInfosService,
                                                                    KpisService kpisService,
                                                                    VulnerabilitiesService vulnerabilitiesService,
                                                                    LicensesService licensesService,
                                                                    FirstPageService firstPageService) {
        // Arguments follow the constructor's order, not the parameter list: filesUtils is passed
        // eighth, after licensesService, and firstPageService last.
        return new DocxBomExportService(docxPoiUtils, tocService, componentsExportService, bomInfosService, kpisService, vulnerabilitiesService, licensesService, filesUtils, firstPageService);
    }

    /**
     * BomExporter receives both export services plus DAOs, SystemService and PreferencesService.
     * It is in turn injected into BomTaskService in BomTaskIOC.
     */
    @Bean
    public BomExporter bomExporter(ComponentDao componentDao, FileDao fileDao,
                                   LicenseDao licenseDao, KPIDao kpiDao,
                                   SnippetDao snippetDao, VulnerabilityDao vulnerabilityDao,
                                   SystemService systemService,
                                   PreferencesService preferencesService,
                                   XlsxBomExportService xlsxBomExportService,
                                   DocxBomExportService docxBomExportService) {
        return new BomExporter(componentDao, fileDao, licenseDao, kpiDao,
                snippetDao, vulnerabilityDao, systemService, preferencesService, xlsxBomExportService, docxBomExportService);
    }

    /**
     * ProductWriter uses only the product and project DAOs. BomTaskService in BomTaskIOC receives
     * it.
     */
    @Bean
    public ProductWriter productWriter(ProductDao productDao,
                                       ProjectDao projectDao) {
        return new ProductWriter(productDao, projectDao);
    }

    @Bean
    public DisplayNameResolver displayNameResolver() {
        return new DisplayNameResolver();
    }

    /**
     * BomService takes KPIComputer from another configuration and the DisplayNameResolver defined
     * just above.
     */
    @Bean
    public BomService bomService(BomDao bomDao, ComponentDao componentDao,
                                 FolderDao folderDao, FileDao fileDao,
                                 LicenseDao licenseDao, LicensePolicyDao licensePolicyDao,
                                 KPIDao kpiDao, KPIComputer kpiComputer, DisplayNameResolver displayNameResolver) {
        return new BomService(bomDao, componentDao, folderDao, fileDao,
                licenseDao, licensePolicyDao, kpiDao, kpiComputer, displayNameResolver);
    }

    /**
     * GlobalService is created in this class next to BomDao, which it needs. Its other DAOs come
     * from other configuration classes.
     */
    @Bean
    public GlobalService globalService(BomDao bomDao, LicenseDao licenseDao,
                                       LicensePolicyDao licensePolicyDao, VulnerabilityDao vulnerabilityDao) {
        return new GlobalService(bomDao, licenseDao, licensePolicyDao, vulnerabilityDao);
    }

    @Bean
    public ProductService productService(ProductDao productDao,
                                         ProjectDao projectDao,
                                         ObjectMapper objectMapper) {
        return new ProductService(productDao, projectDao, objectMapper);
    }

    /**
     * The 1 fills the same argument slot that bomBuildSCArExecutor in BomTaskIOC fills from the
     * configured parallel value. The broadcaster is registered before the executor is returned, so
     * it is attached before CatalogService can submit anything.
     */
    @Bean
    public TaskExecutor<CatalogAdd> catalogAddExecutor(CatalogAddBroadcaster broadcaster,
                                                       ExecutorService executorService) {
        TaskExecutor<CatalogAdd> taskExecutor = new TaskExecutor<>(executorService, 1);
        taskExecutor.addListener(broadcaster);
        return taskExecutor;
    }

    @Bean
    public CatalogWriter catalogWriter(BomDao bomDao, CentralDao centralDao,
                                       ComponentDao componentDao, SnippetDao snippetDao,
                                       FileDao fileDao, FolderDao folderDao) {
        return new CatalogWriter(bomDao, centralDao, componentDao,
                snippetDao, fileDao, folderDao);
    }

    /**
     * The TaskExecutor<CatalogAdd> parameter is matched by its generic type to catalogAddExecutor,
     * so the difference in names does not matter. The TaskExecutor beans in BomTaskIOC have other
     * type arguments and are not candidates.
     */
    @Bean
    public CatalogService catalogService(CentralDao centralDao, BomDao bomDao,
                                         ComponentDao componentDao, LicensePolicyDao licensePolicyDao,
                                         KPIComputer kpiComputer, TaskExecutor<CatalogAdd> catalogAddTaskExecutor,
                                         CatalogWriter catalogWriter) {
        return new CatalogService(centralDao, bomDao, componentDao, licensePolicyDao,
                kpiComputer, catalogAddTaskExecutor, catalogWriter);
    }

    @Bean
    public AnalyzerBomFetcher analyzerBomFetcher(CentralDao centralDao, BomDao bomDao,
                                                 ComponentDao componentDao, FileDao fileDao,
                                                 SnippetDao snippetDao, VulnerabilityDao vulnerabilityDao,
                                                 LicenseDao licenseDao) {
        return new AnalyzerBomFetcher(centralDao, bomDao, componentDao, fileDao,
                snippetDao, vulnerabilityDao, licenseDao);
    }

    /**
     * The bean is named bomPreferenceFetcher after the method, not after the
     * ScannerPreferenceFetcher type.
     */
    @Bean
    public ScannerPreferenceFetcher bomPreferenceFetcher(ScannerPreferencesHandler scannerPreferencesHandler) {
        return new ScannerPreferenceFetcher(scannerPreferencesHandler);
    }

    /**
     * BomService, CatalogService and FileService all receive the same KPIComputer instance.
     */
    @Bean
    public FileService fileService(FileDao fileDao, BomDao bomDao,
                                   ComponentDao componentDao, LicenseDao licenseDao,
                                   KPIComputer kpiComputer) {
        return new FileService(fileDao, bomDao, componentDao,
                licenseDao, kpiComputer);
    }
}
