/*
 * Manages background jobs for SBOMs: upload, build, delete and export, plus views of the build and
 * export executors and their tasks. An upload is written into a workspace folder and returned as a
 * Base64-URL path token, which a later build request can pass back as its source. A build request
 * is checked against an SBOM quota and turned into a BomWizardConfiguration by three helpers
 * called in a fixed order. The build then runs on the build executor through scan, save,
 * usage-stats and KPI steps. Delete and export requests look up the stored BOM vertex first and
 * then hand the work to their own executors.
 */
package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.analyzer.BomCreator;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration.SourceType;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter.FilterType;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter.LineFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption.PackageSearch;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption.PackageType;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PreviousScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions.ScaLevelType;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.domain.BomBuild;
import com.brinorix.sca.scar.server.bom.domain.BomDelete;
import com.brinorix.sca.scar.server.bom.domain.BomExport;
import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.bom.domain.BomExportData;
import com.brinorix.sca.scar.server.bom.domain.BomExportFormat;
import com.brinorix.sca.scar.server.bom.domain.FullBomVertex;
import com.brinorix.sca.scar.server.bom.exception.BomCreationLimitExceededException;
import com.brinorix.sca.scar.server.bom.exception.BomNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.UnsupportedExtensionException;
import com.brinorix.sca.scar.server.bom.exception.UploadException;
import com.brinorix.sca.scar.server.bom.exception.WorkspaceInitializationException;
import com.brinorix.sca.scar.server.bom.handler.BomBuildMonitor;
import com.brinorix.sca.scar.server.bom.handler.BomExportMonitor;
import com.brinorix.sca.scar.server.bom.handler.BomExporter;
import com.brinorix.sca.scar.server.bom.handler.BomWriter;
import com.brinorix.sca.scar.server.bom.handler.ProductWriter;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildExecutorView;
import com.brinorix.sca.scar.server.bom.model.build.BomBuildTaskView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportExecutorView;
import com.brinorix.sca.scar.server.bom.model.export.BomExportTaskView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.model.request.BomExportRequest;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.transformer.Builds;
import com.brinorix.sca.scar.server.bom.transformer.Exports;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.monitoring.domain.PhaseType;
import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.system.resolver.PathResolver;
import com.brinorix.sca.scar.server.system.resolver.PathResolver.PathType;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.util.task.TaskRunnable;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class BomTaskService {

    private static final Logger
            LOGGER =
            SCALoggerFactory.getLogger(BomTaskService.class);

    /**
     * Fallback quota used by isBomLimitReached when the linked SAM account state yields no
     * per-account maximum.
     */
    private static final Integer MAX_BOMS_ALLOWED = 5;

    /**
     * Pattern for the timestamp that prefixes exported file names. The formatter is one instance
     * shared by all export tasks.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Compared with the upload's sourceType string to choose CYCLONE_DX_EXTENSIONS instead of
     * ARCHIVE_EXTENSIONS.
     */
    public static final String CYCLONE_DX = "cyclone_dx";

    /**
     * Suffixes accepted for non-CycloneDX uploads, matched with endsWith against the raw file
     * name. So "lib.tar.gz" passes through ".tar.gz", and "lib.gz" is rejected.
     */
    public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays
                                                                               .asList(".zip",
                                                                                       ".jar",
                                                                                       ".tar",
                                                                                       ".tar"
                                                                                               + ".gz",
                                                                                       ".tgz",
                                                                                       ".tar"
                                                                                               + ".xz",
                                                                                       ".txz"));

    /**
     * Suffixes accepted when the upload's sourceType equals CYCLONE_DX.
     */
    public static final Set<String> CYCLONE_DX_EXTENSIONS =
            new HashSet<>(Arrays.asList(".xml", ".json"));

    private final BomDao bomDao;

    private final BomCreator bomCreator;

    private final BomWriter bomWriter;

    private final BomExporter bomExporter;

    private final ProductWriter productWriter;

    private final PathResolver pathResolver;

    private final KPIComputer kpiComputer;

    private final SamUsageStatsUpdater usageStatsUpdater;

    private final TaskExecutor<BomBuild> bomBuildExecutor;

    private final TaskExecutor<BomDelete> bomDeleteExecutor;

    private final TaskExecutor<BomExport> bomExportExecutor;

    /**
     * Handed to each BomExportMonitor created for an export task.
     */
    final FilesUtils filesUtils;

    public BomTaskService(BomDao bomDao,
                          BomCreator bomCreator,
                          BomWriter bomWriter,
                          BomExporter bomExporter,
                          ProductWriter productWriter,
                          PathResolver pathResolver,
                          KPIComputer kpiComputer,
                          SamUsageStatsUpdater usageStatsUpdater,
                          TaskExecutor<BomBuild> bomBuildExecutor,
                          TaskExecutor<BomDelete> bomDeleteExecutor,
                          TaskExecutor<BomExport> bomExportExecutor,
                          FilesUtils filesUtils) {
        this.bomDao = bomDao;
        this.bomCreator = bomCreator;
        this.bomWriter = bomWriter;
        this.bomExporter = bomExporter;
        this.productWriter = productWriter;
        this.pathResolver = pathResolver;
        this.kpiComputer = kpiComputer;
        this.usageStatsUpdater = usageStatsUpdater;
        this.bomBuildExecutor = bomBuildExecutor;
        this.bomDeleteExecutor = bomDeleteExecutor;
        this.bomExportExecutor = bomExportExecutor;
        this.filesUtils = filesUtils;
    }

    public BomBuildExecutorView getBomBuildExecutor() {
        // The view reports the build executor as available exactly when it is not busy.
        return new BomBuildExecutorView(!this.bomBuildExecutor.isBusy());
    }

    public Collection<BomBuildTaskView> getBomBuildTasks() {
        // Maps every task the build executor currently holds to a view, whatever state that task
        // is in. isBomLimitReached counts this same collection.
        return this.bomBuildExecutor.getTasks().values().stream()
                .map(Builds::monitor)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public BomBuildTaskView getBomBuildTask(String id) {
        // Looks the id up in the executor's task map. An unknown id ends in NoSuchElementException
        // instead of a null view.
        return Opt.ofNullable(this.bomBuildExecutor.getTasks().get(id))
                .map(Builds::monitor)
                .orElseThrow(NoSuchElementException::new);
    }

    public String processBomArchiveUpload(String sourceType, String fileName,
            InputStream fileInputStream) {

        // Any sourceType other than the exact string CYCLONE_DX, null included, selects the
        // archive extensions.
        Set<String> extensions = CYCLONE_DX.equals(sourceType)
                ? CYCLONE_DX_EXTENSIONS
                : ARCHIVE_EXTENSIONS;

        // Only accept non-hidden files with a supported extension; prefix with a timestamp to avoid clashes
        Path tempFile = Opt.ofNullable(fileName)
                .filter(name -> !name.startsWith("."))
                .flatMap(name -> extensions.stream()
                        .filter(name::endsWith)
                        .findFirst())
                .map(ext -> resolveWorkspacePath(String.format("%d-%s", new Date().getTime(),
                                                               fileName))
                )
                .orElseThrow(() -> new UnsupportedExtensionException(fileName));

        // The target file has been resolved and checked before any bytes are read. A rejected name
        // therefore never consumes the stream.
        try {
            writeToFile(fileInputStream, tempFile);
        } catch (IOException e) {
            // I/O failures are rethrown as UploadException carrying the original file name and
            // cause.
            throw new UploadException(fileName, e);
        }

        // The token is the Base64-URL form of the absolute workspace path. configureSourceScanner
        // decodes it from a build request's urlId and checks that it still points directly inside
        // the workspace.
        return Normalizes.encodeBase64URL(tempFile.toString());
    }

    private Path resolveWorkspacePath(String fileName) {
        // The workspace is a "workspace" folder under the application's default resource location,
        // made absolute. It is created on first use.
        Path workspace = SCArApplication.defaultResourceLocation(Path::toAbsolutePath)
                .resolve("workspace");
        if (!Files.exists(workspace)) {
            try {
                Files.createDirectories(workspace);
            } catch (IOException e) {
                throw new WorkspaceInitializationException(e);
            }
        }
        // After normalization the resolved file must sit directly in the workspace. For example,
        // the name "17-a/b.zip" resolves to workspace/17-a/b.zip, whose parent is not the
        // workspace, so it is refused. The same goes for names whose ".." segments leave the
        // folder.
        Path resolved = workspace.resolve(fileName).normalize();
        if (!workspace.normalize().equals(resolved.getParent())) {
            // A name that fails the check is reported with the same exception as an unsupported
            // extension.
            throw new UnsupportedExtensionException(fileName);
        }
        return resolved;
    }

    private void writeToFile(InputStream uploadedInputStream,
            Path uploadedFilePath) throws IOException {
        int read;
        // Copies the stream in 1024-byte chunks until read returns -1. The input stream is left
        // open for the caller; only the output stream is closed here.
        byte[] bytes = new byte[1024];

        OutputStream out = Files.newOutputStream(uploadedFilePath);
        while ((read = uploadedInputStream.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
        out.flush();
        out.close();
    }

    /**
     * Copies the four mandatory fields into a fresh configuration. Each Guards call rejects a
     * blank product, project or version, or a null license policy, before any scanner options are
     * set.
     */
    private BomWizardConfiguration initBomBuild(BomBuildRequest bomBuildRequest) {
        BomWizardConfiguration configuration = new BomWizardConfiguration();
        configuration.setProduct(Guards.notBlank(bomBuildRequest.getProduct()));
        configuration.setProject(Guards.notBlank(bomBuildRequest.getProject()));
        configuration.setVersion(Guards.notBlank(bomBuildRequest.getVersion()));
        configuration.setLicensePolicy(Guards.notNull(bomBuildRequest.getLicensePolicy()));
        return configuration;
    }

    public String createBomBuildTask(BomBuildRequest bomBuildRequest) {
        // The quota check runs before any configuration is built, so a request over the limit does
        // no further work.
        Guards.notNull(bomBuildRequest, "Invalid SBOM creation request");

        if (this.isBomLimitReached()) {
            throw new BomCreationLimitExceededException();
        }

        // Order matters: initBomBuild validates the mandatory fields, configureSourceScanner sets
        // the source path, type and file filters, and configureOptionalScanner sets the optional
        // scanners.
        BomWizardConfiguration configuration = this.initBomBuild(bomBuildRequest);
        this.configureSourceScanner(bomBuildRequest, configuration);
        this.configureOptionalScanner(bomBuildRequest, configuration);

        // The executor calls this factory with the execution id it assigns. The factory also
        // installs a BomBuildMonitor as the configuration's listener, so the listener exists only
        // once the task has been prepared.
        Function<String, BomBuild>
                createTask = executionId -> {
            BomBuild bomBuild = new BomBuild(executionId, new ProgressMonitor(), configuration);
            configuration.setListener(new BomBuildMonitor(bomBuild));
            return bomBuild;
        };

        // Returns the string that the build executor's execute call produces. The scan, save and
        // KPI work runs later inside run().
        return this.bomBuildExecutor.execute(new TaskRunnable<BomBuild>(createTask) {
            @Override
            public void run() {
                BomBuild bomBuild = this.getPrepared();

                Bom scanBom;
                // Each phase records its failure on the task's monitor under its own PhaseType,
                // logs it and rethrows it wrapped. A failure therefore stops every later phase: a
                // scan error means nothing is saved, stats are not updated and no KPIs are
                // computed.
                try {
                    scanBom = bomCreator.create(bomBuild.getConfiguration());
                } catch (Throwable t) {
                    LOGGER.error("fail on SCAN phase", t);
                    bomBuild.getMonitor().addError(PhaseType.SCAN, t);
                    throw Exceptions.wrap(t);
                }

                try {
                    // The saved result is stored on the BomBuild. The KPI step reads it back from
                    // there and throws IllegalStateException if it is absent.
                    bomBuild.setBuilt(bomWriter.writeBom(bomBuild.getConfiguration(), scanBom));
                } catch (Throwable t) {
                    LOGGER.error("fail on SAVE phase", t);
                    bomBuild.getMonitor().addError(PhaseType.SAVE, t);
                    throw Exceptions.wrap(t);
                }

                // Runs only after a successful save and before KPI computation. It is not wrapped,
                // so an exception here also skips the KPI phase and records no phase error.
                usageStatsUpdater.updateSamUsageStats();

                try {
                    // Receives the listener installed by the task factory, so KPI progress reaches
                    // the same BomBuildMonitor as the scan.
                    kpiComputer.computeBasicKPI(bomBuild.getBuilt().orElseThrow(IllegalStateException::new),
                                                configuration.getListener());
                } catch (Throwable t) {
                    LOGGER.error("fail on COMPUTE_KPI phase", t);
                    bomBuild.getMonitor().addError(PhaseType.COMPUTE_KPI, t);
                    throw Exceptions.wrap(t);
                }

            }
        });
    }

    public void createBomDeleteTask(String encodedBomId)  {
        // The decoded id must point to a full BOM vertex. Any other vertex type, or no vertex,
        // ends in NoSuchElementException.
        FullBomVertex bomVertex = this.bomDao.findById(RequestUtils.decodeId(encodedBomId))
                .filter(FullBomVertex.class::isInstance)
                .map(FullBomVertex.class::cast)
                .orElseThrow(NoSuchElementException::new);

        // Unlinking happens synchronously, before the delete is queued. Its failure prevents the
        // task from being created at all.
        this.bomWriter.preDeleteUnlinkBom(bomVertex);

        // Product, project and version names are captured now, while the vertex still exists, and
        // become the task's description.
        BomDelete bomDelete = new BomDelete(
                bomVertex.getProduct().getName(),
                bomVertex.getProject().getName(),
                bomVertex.getVersion().getProperty("name"));
        this.bomDeleteExecutor.execute(new TaskRunnable<BomDelete>(bomDelete) {
            @Override
            public void run() {
                // The finally block runs the product clean-up and the usage-stats refresh even
                // when deleteBom throws. An exception from deleteBom still propagates afterwards.
                try {
                    bomWriter.deleteBom(bomVertex);
                } finally {
                    productWriter.cleanIfNecessary(bomVertex.getProduct().getId(),
                                                   bomVertex.getProject().getId());
                    usageStatsUpdater.updateSamUsageStats();
                }
            }
        });
    }

    public BomExportExecutorView getBomExportExecutor() {
        // Same availability rule as the build executor view: available means not busy.
        return new BomExportExecutorView(!this.bomExportExecutor.isBusy());
    }

    public Collection<BomExportTaskView> getBomExportTasks() {
        return this.bomExportExecutor.getTasks().values().stream()
                .map(Exports::monitor)
                .collect(Collectors.toList());
    }

    public BomExportTaskView getBomExportTask(String id) {
        // An unknown export id ends in NoSuchElementException.
        return Opt.ofNullable(this.bomExportExecutor.getTasks().get(id))
                .map(Exports::monitor)
                .orElseThrow(NoSuchElementException::new);
    }

    public String createBomExportTask(String bomId, BomExportRequest bomExportRequest)
            throws IllegalAccessException, JSONException {

        final BomExportConfiguration configuration = new BomExportConfiguration();

        // Unlike delete, a missing or non-full BOM here raises BomNotFoundException carrying the
        // encoded id.
        FullBomVertex bomVertex = this.bomDao.findById(RequestUtils.decodeId(bomId))
                .filter(FullBomVertex.class::isInstance)
                .map(FullBomVertex.class::cast)
                .orElseThrow(() -> new BomNotFoundException(bomId));

        configuration.setProduct(bomVertex.getProduct().getName());
        configuration.setProject(bomVertex.getProject().getName());
        configuration.setVersion(bomVertex.getVersion().getProperty("name"));

        // Recovered from the JSON stored in the vertex's "scan" property. It is empty when that
        // property is empty or cannot be parsed.
        configuration.setSourcePath(extractBomVertexSourcePath(bomVertex));

        configuration.setExportComponents(bomExportRequest.isExportComponents());
        configuration.setExportFiles(bomExportRequest.isExportFiles());
        configuration.setExportKpis(bomExportRequest.isExportKPIs());

        // Data and format names are upper-cased and passed to valueOf. A value with no matching
        // constant throws IllegalArgumentException, and a null value throws NullPointerException,
        // before any task is queued.
        configuration.setExportData(
                BomExportData.valueOf(bomExportRequest.getExportData().toUpperCase()));
        configuration.setExportFormat(
                BomExportFormat.valueOf(bomExportRequest.getExportFormat().toUpperCase()));
        configuration.setExportCategories(bomExportRequest.getExportCategories());

        // As with builds, the executor supplies the execution id, and the factory wires a
        // BomExportMonitor into the shared configuration as its listener.
        Function<String, BomExport> createTask = executionId -> {
            BomExport export = new BomExport(executionId, configuration, new ProgressMonitor());
            configuration.setListener(new BomExportMonitor(export,filesUtils));
            return export;
        };

        return this.bomExportExecutor.execute(new TaskRunnable<BomExport>(createTask) {
            @Override
            public void run() {
                BomExport bomExport = this.getPrepared();
                try {
                    Date exportDate = new Date();
                    // The name is the timestamp followed by "_bom." and the chosen format's file
                    // extension. For a format whose extension is "json", that is the timestamp and
                    // then "_bom.json".
                    String fileName = String.format("%s_bom.%s",
                            TIMESTAMP_FORMAT.format(exportDate),
                            configuration.getExportFormat().getFileExtension()
                    );

                    // The whole export is produced in memory as one byte array. Only after it
                    // succeeds are the file name and data attached to the task, so a failed export
                    // leaves neither.
                    byte[] data = bomExporter.exportBom(bomVertex, configuration);

                    bomExport.addFilename(fileName);
                    bomExport.addData(data);
                } catch (Throwable t) {
                    LOGGER.error("Fail on EXPORT phase", t);
                    bomExport.getMonitor().addError(PhaseType.EXPORT, t);
                    throw Exceptions.wrap(t);
                }
            }
        });
    }

    private String extractBomVertexSourcePath(@NotNull FullBomVertex bomVertex) {
        // The "scan" property is expected to hold a JSON object as a string. Only its "sourcePath"
        // field is read, as text.
        String scanPropertyData = (String) bomVertex.getVertex().getProperty("scan");
        String sourcePath = StringUtils.EMPTY;
        if (StringUtils.isNotEmpty(scanPropertyData)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode jsonNode = mapper.readTree(scanPropertyData);
                sourcePath = jsonNode.get("sourcePath").asText();
            } catch (IOException e) {
                LOGGER.info("Json could not be parsed");
            }
        }
        return sourcePath;
    }

    private boolean isBomLimitReached() {
        // The per-account maximum comes from the linked SAM account's SBOM configuration. If any
        // step in that chain yields nothing, the limit falls back to MAX_BOMS_ALLOWED.
        Integer maxBoms = Optional.of(SamLinkContext.get())
                .map(SamLinkState::getSamAccount)
                .map(SamAccount::getSbomConfiguration)
                .map(SBomConfiguration::getMaxSBoms)
                .orElse(MAX_BOMS_ALLOWED);
        // Failure to count stored BOMs is treated as an error, not as zero, so a build cannot slip
        // past the quota.
        Integer currentBoms = this.bomDao.countAll()
                .map(Long::intValue)
                .orElseThrow(Suppliers
                        .illegalState("Cannot count available BOMs"));
        Integer currentScans = this.getBomBuildTasks().size();

        // Builds still in progress count towards the limit
        return currentBoms + currentScans >= maxBoms;
    }

    private void configureSourceScanner(@NotNull BomBuildRequest bomBuildRequest,
            BomWizardConfiguration configuration) {

        // A request without a source leaves the source path, type and file options unset.
        Opt.ofNullable(bomBuildRequest.getSource())
                .map(Functions.peek(srcConfig -> {
                    // An uploaded source is identified by the token from processBomArchiveUpload.
                    // It is accepted only if its normalized path equals the workspace path rebuilt
                    // from its own file name, which rejects tokens that point anywhere else.
                    if (srcConfig.getUrlId() != null) {
                        String decodedPath = Normalizes.decodeBase64URL(srcConfig.getUrlId());
                        Path uploadedPath = Paths.get(decodedPath).normalize();
                        Path uploadedName = uploadedPath.getFileName();
                        if (uploadedName == null
                                || !this.resolveWorkspacePath(uploadedName.toString()).equals(uploadedPath)) {
                            throw new IllegalArgumentException("invalid source path");
                        }
                        configuration
                                .setSourcePath(decodedPath);
                    } else {
                        // Otherwise the source is resolved through the path resolver. A non-null
                        // fileId selects a FILE lookup and wins over folderId; only when fileId is
                        // null is folderId used as a FOLDER. A lookup with no result raises
                        // "invalid source path".
                        PathType type =
                                srcConfig.getFileId() != null
                                        ? PathType.FILE
                                        :
                                        PathType.FOLDER;
                        configuration.setSourcePath(
                                Opt.of(type)
                                        .map(st -> st.equals(PathType.FILE)
                                                ? srcConfig.getFileId()
                                                : srcConfig.getFolderId())
                                        .map(id -> this.pathResolver.findPath(id, type))
                                        .orElseThrow(Suppliers
                                                             .illegalArgument(
                                                                     "invalid source path"))
                                        .toString());
                    }
                }))
                .ifPresent(srcConf -> {
                    // The type string is matched against SourceType constant names exactly. For
                    // example, "hlcsv" in lower case matches nothing and falls back to FILE, as
                    // does a null type.
                    configuration
                            .setSourceType(SourceType.stream()
                                                   .filter(st -> st.name().equals(srcConf.getType()))
                                                   .findAny()
                                                   .orElse(SourceType.FILE));
                    configuration.setSourceOptions(srcConf.getOptions());

                    // HLCSV and CycloneDX sources receive no file-scan options; every other source
                    // type gets filters configured from the request.
                    if (!SourceType.HLCSV.equals(configuration.getSourceType()) && !SourceType.CYCLONE_DX.equals(configuration.getSourceType())) {
                        this.configureFileScanner(configuration, srcConf);
                    }

                });
    }

    private void configureFileScanner(@NotNull BomWizardConfiguration configuration,
            @NotNull BomBuildRequest.SourceConfiguration
                    sourceConfiguration) {
        // A FileScanOptions object is always attached, even when the request carries no filters or
        // exceptions.
        FileScanOptions fileScanOptions = new FileScanOptions();
        Opt.ofNullable(sourceConfiguration.getFilters())
                .ifPresent(f -> {
                    FileFilter filter = new FileFilter();
                    // Only an INCLUDE type changes the filter's mode. A null or empty type leaves
                    // the FileFilter default, and a non-empty unknown name throws from valueOf.
                    Opt.ofNullable(f.getType())
                            .filter(Predicates.notEmptyString())
                            .map(FilterType::valueOf)
                            .filter(ft -> ft.equals(FilterType.INCLUDE))
                            .ifPresent(ft -> filter.setInclude());
                    // Line filters with a null or empty key are skipped. A key that is not a
                    // LineFilter constant name throws IllegalArgumentException.
                    Opt.ofNullable(f.getLines())
                            .ifPresent(fls -> fls.forEach(fl -> Opt
                                    .ofNullable(fl.getKey())
                                    .filter(Predicates.notEmptyString())
                                    .map(LineFilter::valueOf)
                                    .ifPresent(k -> filter.addLineFilter(k, fl.getValue()))));

                    fileScanOptions.setFilters(filter);
                });

        // Exceptions are processed after filters because the guard below requires filters to have
        // been set first. Exceptions without filters raise an illegal-configuration error.
        Opt.ofNullable(sourceConfiguration.getExceptions())
                .ifPresent(e -> {
                    Guards.notNull(fileScanOptions.getFilters(),
                                   Suppliers
                                           .illegalConfiguration("Filter exceptions "
                                                                         + "defined but no "
                                                                         + "filter found"));
                    // Exception lines follow the same key rules as filter lines. The exception
                    // filter's include/exclude type is never set from the request.
                    FileFilter exceptionFilter = new FileFilter();
                    Opt.ofNullable(e.getLines())
                            .ifPresent(fls -> fls.forEach(fl -> Opt
                                    .ofNullable(fl.getKey())
                                    .filter(Predicates.notEmptyString())
                                    .map(LineFilter::valueOf)
                                    .ifPresent(k -> exceptionFilter
                                            .addLineFilter(k,
                                                           fl.getValue()))));

                    fileScanOptions.setExceptions(exceptionFilter);
                });

        configuration.setFileOptions(fileScanOptions);
    }

    private void configureOptionalScanner(@NotNull BomBuildRequest bomBuildRequest,
            BomWizardConfiguration configuration) {

        Opt.ofNullable(bomBuildRequest.getScanners())
                .ifPresent(scannersConfiguration -> {

                    // onlyPackage is stored before the SCA branch runs, because that branch reads
                    // it back to choose the detection level.
                    configuration.setOnlyPackage(scannersConfiguration.isOnlyPackage());

                    // Each optional scanner is switched on only if its block is present and
                    // enabled. A disabled or absent block leaves the configuration's default.
                    Opt.ofNullable(scannersConfiguration.getPackages())
                            .filter(BomBuildRequest.ScannerConfiguration::isEnabled)
                            .ifPresent(c -> {
                                configuration.setUsePackage(true);
                                // Package options are attached only when an options list is
                                // present. Each entry becomes one PackageOption, in request order.
                                Opt.ofNullable(c.getOptions())
                                        .ifPresent(opts -> {
                                            PackageScanOptions options = new PackageScanOptions();
                                            opts.forEach(opt -> {
                                                PackageOption packageOption = new PackageOption();
                                                // Type and search strings are used only when
                                                // non-empty and must be exact constant names, or
                                                // valueOf throws.
                                                Opt.ofNullable(opt.getType())
                                                        .filter(Predicates.notEmptyString())
                                                        .map(PackageType::valueOf)
                                                        .ifPresent(packageOption::setType);
                                                Opt.ofNullable(opt.getSearch())
                                                        .filter(Predicates.notEmptyString())
                                                        .map(PackageSearch::valueOf)
                                                        .ifPresent(packageOption::setSearch);
                                                Opt.ofNullable(opt.getFile())
                                                        .filter(Predicates.notEmptyString())
                                                        .ifPresent(packageOption::setFile);
                                                // The two flags are always copied, so an entry that
                                                // omits them still sets them from their boolean
                                                // getters.
                                                Opt.of(opt.isAllowExternal())
                                                        .ifPresent(packageOption::setAllowExternal);
                                                Opt.of(opt.isOnlyDirect())
                                                        .ifPresent(packageOption::setOnlyDirect);

                                                options.addPackageOption(packageOption);
                                            });
                                            configuration.setPackageOptions(options);
                                        });
                            });

                    Opt.ofNullable(scannersConfiguration.getPrevious())
                            .filter(BomBuildRequest.ScannerConfiguration::isEnabled)
                            .ifPresent(c -> {
                                configuration.setUsePrevious(true);

                                // The previous scan is enabled even without an id.
                                // PreviousScanOptions is attached only for a non-empty previousId.
                                Opt.ofNullable(c
                                                       .getPreviousId())
                                        .filter(Predicates
                                                        .notEmptyString())
                                        .map(PreviousScanOptions::new)
                                        .ifPresent(configuration::setPreviousOptions);
                            });

                    Opt.ofNullable(scannersConfiguration.getCatalog())
                            .filter(BomBuildRequest.ScannerConfiguration::isEnabled)
                            .ifPresent(c -> {
                                configuration.setUseCatalog(true);
                            });

                    Opt.ofNullable(scannersConfiguration.getSca())
                            .filter(BomBuildRequest.ScannerConfiguration::isEnabled)
                            .ifPresent(c -> {
                                configuration.setUseSca(true);

                                // Package-only scans always use full detection
                                if (configuration.isOnlyPackage()) {
                                    configuration.setScaOptions(
                                            new ScaScanOptions(ScaLevelType.FULL_DETECT));
                                } else {
                                    // Otherwise a non-empty level must name a ScaLevelType
                                    // constant. An empty or missing level leaves the SCA options
                                    // unset even though SCA is enabled.
                                    Opt.ofNullable(c.getLevel())
                                            .filter(Predicates.notEmptyString())
                                            .map(ScaLevelType::valueOf)
                                            .map(ScaScanOptions::new)
                                            .ifPresent(configuration::setScaOptions);
                                }
                            });

                });

    }
}
