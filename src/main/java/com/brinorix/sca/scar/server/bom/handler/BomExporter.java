/*
 * Builds the bytes of a BOM export in one of four formats: CycloneDX JSON or XML, XLSX, or DOCX.
 * exportBom picks the branch from the configuration's format. Each branch first announces how many
 * progress steps follow, then builds a context object from the DAOs and services, emitting one
 * increment event per step. It then hands the context to a format writer: the CycloneDX library
 * for CycloneDX, or the injected XLSX or DOCX service. Components, their files, licenses,
 * vulnerabilities and counts are gathered fresh for every export, and only the configuration
 * carries progress events back to the caller.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.bom.domain.BomExportFormat;
import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FullBomVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.service.export.DocxBomExportService;
import com.brinorix.sca.scar.server.bom.service.export.XlsxBomExportService;
import com.brinorix.sca.scar.server.bom.transformer.Files;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.handler.ComponentTransforms;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxBomExporter;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxExportContext;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxFileExporter;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxLibraryExporter;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxLicenseExporter;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxMetadataExporter;
import com.brinorix.sca.scar.server.cyclonedx.exporter.CdxVulnerabilityExporter;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;
import com.brinorix.sca.scar.server.kpi.transformer.KpiTransformer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.preference.domain.ReviewStep;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;
import com.brinorix.sca.scar.server.system.model.SystemInfoView;
import com.brinorix.sca.scar.server.system.service.SystemService;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.BomGeneratorFactory;
import org.cyclonedx.CycloneDxSchema;
import org.cyclonedx.model.Bom;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class BomExporter {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(BomExporter.class);
    private static final String LICENSES_SPDX_IDS_FILE_PATH = "refs/licenses-spdx-ids.json";

    //DAOs and services
    private final ComponentDao componentDao;
    private final FileDao fileDao;
    private final LicenseDao licenseDao;
    private final KPIDao kpiDao;
    private final SnippetDao snippetDao;
    private final VulnerabilityDao vulnerabilityDao;
    private final SystemService systemService;
    private final PreferencesService preferencesService;

    //Document export services
    private final XlsxBomExportService xlsxBomExportService;
    private final DocxBomExportService docxBomExportService;

    /**
     * All collaborators arrive through the constructor and are held in final fields. No per-export
     * data is kept on the instance, because every export builds its own context inside the call.
     */
    public BomExporter(ComponentDao componentDao, FileDao fileDao, LicenseDao licenseDao, KPIDao kpiDao, SnippetDao snippetDao, VulnerabilityDao vulnerabilityDao, SystemService systemService, PreferencesService preferencesService, XlsxBomExportService xlsxBomExportService, DocxBomExportService docxBomExportService) {
        this.componentDao = componentDao;
        this.fileDao = fileDao;
        this.licenseDao = licenseDao;
        this.kpiDao = kpiDao;
        this.snippetDao = snippetDao;
        this.vulnerabilityDao = vulnerabilityDao;
        this.systemService = systemService;
        this.preferencesService = preferencesService;
        this.xlsxBomExportService = xlsxBomExportService;
        this.docxBomExportService = docxBomExportService;
    }

    /**
     * Dispatches on the configured format and returns the rendered document. Both CycloneDX
     * formats share one path, and the writer later chooses XML or JSON from the same
     * configuration.
     */
    public byte[] exportBom(FullBomVertex bomVertex, @NotNull BomExportConfiguration configuration) {
        this.log(bomVertex, "Started exporting BOM");
        long startTime = System.nanoTime();
        // Stays empty for any format not matched below, so such a request returns a zero-length
        // array rather than failing.
        byte[] bytes = new byte[0];
        switch (configuration.getExportFormat()) {
            case CYCLONE_DX_JSON:
            case CYCLONE_DX_XML:
                bytes = this.exportCdx(bomVertex, configuration);
                break;
            case XLSX:
                bytes = (exportXlsx(bomVertex, configuration));
                break;
            case DOCX:
                bytes = (exportDocx(bomVertex, configuration));
                break;
            default:
                break;
        }

        // Runs for every format, including the unmatched default, so each call logs a finish line
        // with its elapsed time.
        this.logExportDuration(bomVertex, startTime);
        return bytes;
    }

    private byte[] exportXlsx(FullBomVertex bomVertex, @NotNull BomExportConfiguration config) {
        // The 9 announced here equals the nine incrementProgress calls in makeExportContext, so a
        // listener can show progress as increments received out of 9. Adding or removing a step
        // there means changing this number and the one in exportDocx.
        config.notify(BomExporterEvents.exportContextPreparing(9));
        byte[] bytes = xlsxBomExportService.startExport(makeExportContext(bomVertex, config));
        config.notify(BomExporterEvents.exportXlsxDownloading());
        return bytes;
    }

    private byte[] exportDocx(FullBomVertex bomVertex, @NotNull BomExportConfiguration config) {
        config.notify(BomExporterEvents.exportContextPreparing(9));
        byte[] bytes = docxBomExportService.startExport(makeExportContext(bomVertex, config));
        config.notify(BomExporterEvents.exportDocxDownloading());
        return bytes;
    }

    private byte[] exportCdx(FullBomVertex bomVertex, @NotNull BomExportConfiguration config) {
        // Announces 8 steps, matching the eight incrementProgress calls in makeCdxExportContext.
        // Keep the two in step when editing that method.
        config.notify(BomExporterEvents.exportContextPreparing(8));
        byte[] bytes = this.exportCdx(this.makeCdxExportContext(config, bomVertex));
        config.notify(BomExporterEvents.exportCycloneDxDownloading());
        return bytes;
    }

    @Contract("_, _ -> new")
    private @NotNull CdxExportContext makeCdxExportContext(BomExportConfiguration configuration, FullBomVertex bomVertex) {
        // Checking licenses compliance levels.
        this.incrementProgress(configuration);
        final Map<String, ComplianceLevel> complianceLookup = this.buildLicenseComplianceLookup(bomVertex.getId(), configuration);

        // Checking BOM Components first without files.
        this.incrementProgress(configuration);
        final List<ComponentView> components = this.collectComponents(bomVertex.getId(), complianceLookup);

        // Checking component "declaredBy" value
        this.incrementProgress(configuration);
        // Runs before files are attached, so the zero-file test in addComponentSnippets still sees
        // the component's own counter.
        this.addComponentSnippets(components);

        this.incrementProgress(configuration);
        // Each component's files are loaded only when the configuration asks for them. Otherwise
        // components keep whatever files the transform gave them.
        if(configuration.isExportFiles()){
            for (final ComponentView component : components) {

                final List<FileView> files = this.getComponentFilesWithLicenses(component.getId(), complianceLookup);
                component.setFiles(files);
            }
        }

        // Loading valid SPDX license ids
        this.incrementProgress(configuration);
        final Set<String> validSpdxIds = this.getValidLicenseSpdxIds();

        this.incrementProgress(configuration);
        // Both totals come from the DAOs for the whole BOM, whether or not files were exported.
        Long fileCount = fileDao.countByBom(bomVertex.getId());
        Long componentCount = componentDao.countByBom(bomVertex.getId());

        // Checking review step
        this.incrementProgress(configuration);
        // Falls back to the name "created" when the BOM's review step is not found in preferences.
        final String reviewStep = this.preferencesService.findReviewStep(bomVertex.getReviewStep()).map(ReviewStep::getName).orElse("created");


        this.incrementProgress(configuration);
        // Arguments are positional, so their order must match the CdxExportContext constructor
        // exactly.
        return new CdxExportContext(
                configuration,
                getVersionWithCommitNumber(),
                bomVertex.getProduct().getName(),
                bomVertex.getProject().getName(),
                bomVertex.getVersion().getProperty("name"),
                bomVertex.getLicensePolicy().getName(),
                bomVertex.getCreated(),
                extractBomVertexSourcePath(bomVertex),
                reviewStep,
                components,
                validSpdxIds,
                fileCount,
                componentCount
        );
    }

    /**
     * Returns null when the system service has no info, and the CycloneDX context then receives a
     * null version.
     */
    private String getVersionWithCommitNumber(){
        return this.systemService.getSystemInfo()
                .map(SystemInfoView::getApplication)
                .map(SystemInfoView.Application::getVersion)
                .orElse(null);
    }

    private Set<String> getValidLicenseSpdxIds() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // A missing resource makes requireNonNull throw, and the catch below rethrows it
            // wrapped in a RuntimeException. A malformed or differently shaped JSON fails the same
            // way.
            InputStream inputStream = Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream(LICENSES_SPDX_IDS_FILE_PATH));
            Map<String, List<String>> jsonMap = objectMapper.readValue(inputStream, new TypeReference<Map<String, List<String>>>() {});
            // The ids are copied into a new HashSet. When Opt gives no value, the result is an
            // empty set, not null.
            return Opt.ofEmptyCollection(jsonMap.get("spDxIds")).map(HashSet::new).orElse(new HashSet<>());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String extractBomVertexSourcePath(@NotNull FullBomVertex bomVertex) {
        // The "scan" property is expected to hold a JSON document, and a null or empty value skips
        // parsing.
        String bomScanPropertyData = bomVertex.getVertex().getProperty("scan");
        String sourcePath = "";
        if(StringUtils.isNotEmpty(bomScanPropertyData)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode jsonNode = mapper.readTree(bomScanPropertyData);
                // A document without "sourcePath" gives an empty source path.
                sourcePath = jsonNode.path("sourcePath").asText();
            } catch (IOException e) {
                // A parse failure is only logged, and the method returns the empty source path.
                LOGGER.info("Json could not be parsed");
            }
        }
        return sourcePath;
    }

    private byte @NotNull [] exportCdx(CdxExportContext context) {

        // The resource file is read again here, even though makeCdxExportContext already loaded it
        // into the context.
        final Set<String> validSpdxIds = this.getValidLicenseSpdxIds();
        final CdxLicenseExporter cdxLicenseExporter = new CdxLicenseExporter(validSpdxIds);

        // The license exporter instance is shared by the library and file exporters, and
        // vulnerabilities are resolved lazily through the DAO lookup passed as the last argument.
        final CdxBomExporter exporter = new CdxBomExporter(
            new CdxMetadataExporter(),
            new CdxLibraryExporter(cdxLicenseExporter),
            new CdxFileExporter(cdxLicenseExporter),
            new CdxVulnerabilityExporter(),
            vulnerabilityDao::findByVId
        );

        // Extracting information from exportContext to fill in the CycloneDxBom object
        final Bom cdxBom = exporter.extractCdxBom(context);

        // Parsing the object into xml or json
        context.notify(BomExporterEvents.exportCycloneDxWriting());

        try {
            // XML is chosen only for the CYCLONE_DX_XML format, and every other format value falls
            // through to JSON.
            if (BomExportFormat.CYCLONE_DX_XML.equals(context.getConfiguration().getExportFormat())) {
                // Both branches write against CycloneDX schema version 1.5 and convert the string
                // with the platform default charset.
                return BomGeneratorFactory.createXml(CycloneDxSchema.Version.VERSION_15, cdxBom).toXmlString().getBytes();
            } else {
                return BomGeneratorFactory.createJson(CycloneDxSchema.Version.VERSION_15, cdxBom).toJsonString().getBytes();
            }
        } catch (Throwable t) {
            // Catches Throwable, so library errors, not only exceptions, reach the caller as an
            // unchecked failure.
            throw new RuntimeException("Failed to write Cyclone-dx BOM Export ", t);
        }
    }

    @Contract("_, _ -> new")
    private @NotNull ExporterContext makeExportContext(FullBomVertex bomVertex, BomExportConfiguration configuration) {
        // Checking licenses compliance levels.
        this.incrementProgress(configuration);
        final Map<String, ComplianceLevel> complianceLookup = this.buildLicenseComplianceLookup(bomVertex.getId(), configuration);

        // Checking BOM Components first without files.
        this.incrementProgress(configuration);
        final List<ComponentView> components = this.collectComponents(bomVertex.getId(), complianceLookup);

        // Checking component "declaredBy" value
        this.incrementProgress(configuration);
        this.addComponentSnippets(components);

        this.incrementProgress(configuration);
        final Set<String> spdxIdList = new HashSet<>();
        // The TreeSet orders vulnerabilities by id and keeps one per id. When two components
        // report the same id, the instance added first is kept.
        final Set<LightVulnerabilityView> uniqueVulnerabilities = new TreeSet<>(Comparator.comparing(LightVulnerabilityView::getVulId));

        for (final ComponentView component : components) {
            if(configuration.isExportFiles()){
                final List<FileView> files = this.getComponentFilesWithLicenses(component.getId(), complianceLookup);
                component.setFiles(files);
                // File license ids join the set only when files are exported. Component license
                // ids are added below in every case.
                files.forEach(file -> {spdxIdList.addAll(this.collectLicensesIds(file.getLicenses()));});
            }
            uniqueVulnerabilities.addAll(component.getVulnerabilities());
            spdxIdList.addAll(this.collectLicensesIds(component.getLicenses()));
        }
        // Copies the already id-ordered set into a list for the context.
        final List<LightVulnerabilityView> vulnerabilities = uniqueVulnerabilities.stream().sorted(Comparator.comparing(LightVulnerabilityView::getVulId)).collect(Collectors.toList());


        // Checking licenses usage
        this.incrementProgress(configuration);
        final List<LicenseVertex> licensesList = this.collectLicenses(spdxIdList);

        // Checking KPIs data
        this.incrementProgress(configuration);
        // Throws NoSuchElementException when the BOM has no KPI record, which aborts XLSX and DOCX
        // exports. The CycloneDX path does not call this.
        final KPIsView kpIs = this.collectKpisData(bomVertex);

        this.incrementProgress(configuration);
        // Counts are taken for the whole BOM, independent of the files attached above.
        Long fileCount = fileDao.countByBom(bomVertex.getId());
        Long componentCount = componentDao.countByBom(bomVertex.getId());

        // Checking review step
        this.incrementProgress(configuration);
        final String reviewStep = this.preferencesService.findReviewStep(bomVertex.getReviewStep()).map(ReviewStep::getName).orElse("created");

        this.incrementProgress(configuration);
        return new ExporterContext(
                configuration,
                bomVertex.getProduct().getName(),
                bomVertex.getProject().getName(),
                bomVertex.getVersion().getProperty("name"),
                bomVertex.getLicensePolicy().getName(),
                bomVertex.getCreated(),
                reviewStep,
                components,
                vulnerabilities,
                kpIs,
                licensesList,
                fileCount,
                componentCount
        );
    }

    private Map<String, ComplianceLevel> buildLicenseComplianceLookup(@NotNull String bomId, final BomExportConfiguration configuration) {
        return licenseDao.findBomLicenses(bomId).stream()
                .collect(Collectors.toMap(LicenseVertex::getSpdxId, BomLicenseVertex::getComplianceLevel));
    }

    private List<ComponentView> collectComponents(@NotNull String bomId, Map<String, ComplianceLevel> complianceMapping) {
        // Components are ordered by category through Comparator.comparing, which throws on a null
        // category.
        return componentDao.findBomComponents(bomId).stream()
                .map(c -> ComponentTransforms.from(c, bomId, complianceMapping))
                .sorted(Comparator.comparing(ComponentView::getCategory))
                .collect(Collectors.toList());
    }


    private void addComponentSnippets(@NotNull List<ComponentView> components) {
        if(CollectionUtils.isNotEmpty(components)){
            // Only components with a file count of zero are considered, so their "declared by"
            // value is traced through a snippet instead.
            components.stream().filter(component -> component.getCounter().getFiles() == 0)
                    .forEach(component -> {
                        // Only the first snippet returned for the component's original id is used.
                        // A component with no snippets, or whose snippet has no file, is left
                        // unchanged.
                        Optional<SnippetVertex> snippetVertex = this.snippetDao.findByComponent(component.getOriginalId()).stream().findFirst();
                        Optional<FileVertex> fileView = snippetVertex.flatMap(sv -> fileDao.findBySnippet(sv.getVertex().getIdentity().toString()));
                        // Path and name are joined with no separator inserted. For example, path
                        // "src/" and name "a.c" give "src/a.c".
                        fileView.ifPresent(fv -> component.setDeclaredBy(fv.getPath() + fv.getName()));
                    });
        }
    }

    private List<FileView> getComponentFilesWithLicenses(@NotNull String componentId, Map<String, ComplianceLevel> complianceMapping) {
        // The component id is decoded before querying, and the resulting files are sorted by name.
        return fileDao.findByComponentWithLicense(RequestUtils.decodeId(componentId)).stream()
                .map(fileVertex -> Files.from(fileVertex, complianceMapping))
                .sorted(Comparator.comparing(NamedView::getName))
                .collect(Collectors.toList());
    }

    private @NotNull List<LicenseVertex> collectLicenses(@NotNull Set<String> spdxIds) {
        // The input is already a Set, so distinct changes nothing here. Each id is looked up
        // separately, and unknown ids are filtered out.
        return spdxIds.stream().distinct()
                .map(s -> licenseDao.findBySpdxId(s).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Set<String> collectLicensesIds(@NotNull Collection<LightLicenseView> licenses) {
        // Duplicate ids across licenses collapse into one entry.
        return licenses.stream().map(LightLicenseView::getSpdxId).collect(Collectors.toSet());
    }

    private KPIsView collectKpisData(@NotNull FullBomVertex bomVertex) {
        return kpiDao.findByBom(bomVertex.getId()).map(KpiTransformer::from).orElseThrow(NoSuchElementException::new);
    }

    private void incrementProgress(@NotNull BomExportConfiguration configuration) {
        // Sends one step event, counted against the total announced by exportContextPreparing.
        configuration.notify(BomExporterEvents.exportContextPreparingIncrementEvent());
    }

    private void log(@NotNull FullBomVertex bomVertex, String format, Object... objects) {
        // The %s is filled with product, project and version joined by colons. For example,
        // "prod", "web" and "1.0" with format "Started exporting BOM" log "[Exporting][BOM
        // prod:web:1.0] Started exporting BOM".
        final String stdFormat = "[Exporting][BOM %s] ";
        LOGGER.info(String.format(
                Optional.ofNullable(format).map(stdFormat::concat).orElse(stdFormat),
                Stream.concat(Stream.of(String.join(":",
                        bomVertex.getProduct().getName(),
                        bomVertex.getProject().getName(),
                        bomVertex.getVersion().getProperty("name")
                )), Optional.ofNullable(objects).stream().flatMap(Stream::of)).toArray(Object[]::new)
        ));
    }

    private void logExportDuration(FullBomVertex bomVertex, long startTime) {
        long endTime = System.nanoTime();
        // Measured with System.nanoTime, so only the difference between the two readings is
        // meaningful, not either value alone.
        long duration = (endTime - startTime);

        this.log(bomVertex, "Finished exporting BOM - Duration : " + getMinutesSecondsTime(duration));
    }

    private String getMinutesSecondsTime(Long nanos){
        // Whole seconds are taken first, then split into minutes and seconds, with minutes reduced
        // modulo 60. For example, 3,725 seconds give sec 5 and min 62 % 60 = 2, printed "2 minutes
        // : 5 seconds".
        long tempSec = nanos/(1000*1000*1000);
        long sec = tempSec % 60;
        long min = (tempSec / 60) % 60;
        return String.format("%d minutes : %d seconds", min, sec);
    }
}
