/*
 * Builds a bill-of-materials spreadsheet from an ExporterContext and returns it as XLSX bytes.
 * startExport creates the sheets in a fixed order: components and files when the configuration
 * asks for them, then vulnerabilities and licences every time, then two KPI sheets when enabled.
 * Each list sheet gets a header row at index 0, one data row per item below it, and then
 * auto-sized columns. KPI sheets hold small tables, each with a chart, at fixed row offsets.
 * Progress events go to context.notify before and during every stage, and all sheets share the one
 * workbook that is written out at the end.
 */
package com.brinorix.sca.scar.server.bom.service.export;

import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.subservices.VulnerabilitiesService;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.XlsxColorUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.XlsxPoiUtils;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;

/**
 * Holds no per-export state; all shared data comes from the ExporterContext passed to each call,
 * and the three injected helpers do the cell writing, the lookups and the header texts.
 */
public class XlsxBomExportService implements ExportSteps {

    private final XlsxPoiUtils xlsxPoiUtils;
    private final FilesUtils fU;
    private final VulnerabilitiesService vulService;

    public XlsxBomExportService(XlsxPoiUtils xlsxPoiUtils, FilesUtils filesUtils, VulnerabilitiesService vulService) {
        this.xlsxPoiUtils = xlsxPoiUtils;
        this.fU = filesUtils;
        this.vulService = vulService;
    }

    /**
     * Cell text limit for the XLSX format; addLicenceDetail uses it to cut licence texts that
     * would not fit in one cell.
     */
    private final int maxChar = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    private static final CTBoolean FALSE;

    static {
        FALSE = CTBoolean.Factory.newInstance();
        FALSE.setVal(false);
    }

    /**
     * Opens a fresh workbook and byte buffer for every call and closes both through
     * try-with-resources, even on failure. Sheets appear in the workbook in the order they are
     * created here, so reordering these calls reorders the tabs. Any Throwable, errors included,
     * is wrapped in a RuntimeException with the original as cause.
     */
    @Override
    public byte[] startExport(ExporterContext context) {
        try (Workbook workbook = new XSSFWorkbook();
             ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream()) {
            if (context.getConfiguration().isExportComponents()) {
                xlsxBomExportComponents(context, workbook);
            }
            if (context.getConfiguration().isExportFiles()) {
                xlsxBomExportFiles(context, workbook);
            }
            xlsxBomExportVulnerabilities(workbook, context);
            xlsxBomExportLicences(workbook, context);
            if (context.getConfiguration().isExportKpis()) {
                xlsxBomExportKpis(context, workbook);
            }
            // The writing event fires before write, because write can be the slowest step for a
            // large workbook.
            context.notify(BomExporterEvents.exportXlsxWriting());
            workbook.write(byteArrayOS);
            return byteArrayOS.toByteArray();
        } catch (Throwable t) {
            throw new RuntimeException("Failed to write BOM xlsx export", t);
        }
    }

    /**
     * Keeps only components whose category matches one of the configured export categories,
     * ignoring case. An empty category list therefore yields a sheet with just the header row. The
     * category must be non-null, because the method reference is bound to it when the filter runs.
     */
    private void xlsxBomExportComponents(ExporterContext context, Workbook workbook) {
        final List<String> componentHeaders = getComponentHeaders();
        context.notify(BomExporterEvents.exportXlsxComponents(context.getComponents().size()));
        final Sheet sheet = workbook.createSheet(fU.t("scar_export_components"));
        final Row header = sheet.createRow(0);
        componentHeaders.forEach(h -> xlsxPoiUtils.createHeader(header, h));
        // peek fires one exportComponent event per kept component, so the number of events can be
        // lower than the size announced just above.
        context.getComponents().stream()
                .filter(component -> context.getConfiguration().getExportCategories().stream().anyMatch(component.getCategory()::equalsIgnoreCase))
                .peek(c -> context.notify(BomExporterEvents.exportComponent()))
                .forEach(c -> {
                    // The header sits at row 0, so getLastRowNum()+1 gives 1 for the first
                    // component, 2 for the next, and so on, with no separate counter.
                    final Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    exportComponent(row, c);
                });
        context.notify(BomExporterEvents.resizeComponentColumns());
        // Auto-sizing runs after all rows exist so widths fit the data; it covers exactly as many
        // columns as there are headers.
        IntStream.range(0, componentHeaders.size()).forEach(sheet::autoSizeColumn);
    }

    /**
     * Uses the same category filter as the components sheet, then writes one row per file of each
     * kept component, so a component with three files adds three rows.
     */
    private void xlsxBomExportFiles(ExporterContext context, Workbook workbook) {
        final List<String> fileHeaders = getFileHeaders();
        context.notify(BomExporterEvents.exportFiles(context.getFileCount()));
        final Sheet sheet = workbook.createSheet(fU.t("scar_export_files"));
        final Row header = sheet.createRow(0);
        fileHeaders.forEach(h -> xlsxPoiUtils.createHeader(header, h));
        // The exportFile event fires once per kept component, not once per file, while the
        // announced total is getFileCount.
        context.getComponents().stream()
                .filter(component -> context.getConfiguration().getExportCategories().stream().anyMatch(component.getCategory()::equalsIgnoreCase))
                .peek(c -> context.notify(BomExporterEvents.exportFile()))
                .forEach(c ->
                        c.getFiles().forEach(f -> {
                            final Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                            exportFile(row, f, c);
                        }));
        context.notify(BomExporterEvents.resizeFileColumns());
        IntStream.range(0, fileHeaders.size()).forEach(sheet::autoSizeColumn);
    }

    /**
     * Writes every licence in the context, with no category filter, one row each under the licence
     * headers.
     */
    public void xlsxBomExportLicences(Workbook workbook, ExporterContext context) {
        final List<String> licenseHeaders = getLicenseHeaders();
        context.notify(BomExporterEvents.exportLicences(context.getLicenses().size()));
        final Sheet sheetLicenses = workbook.createSheet(fU.t("scar_export_licenses"));
        final Row headerLicenses = sheetLicenses.createRow(0);
        licenseHeaders.forEach(h -> xlsxPoiUtils.createHeader(headerLicenses, h));
        context.getLicenses().forEach(licenseVertex -> {
            context.notify(BomExporterEvents.exportLicence());
            Row row = sheetLicenses.createRow(sheetLicenses.getLastRowNum() + 1);
            addLicenceDetail(row, licenseVertex);
        });
        context.notify(BomExporterEvents.resizeLicenseColumns());
        IntStream.range(0, licenseHeaders.size()).forEach(sheetLicenses::autoSizeColumn);
    }

    /**
     * Each vulnerability is looked up again through vulService for its full details before its row
     * is filled.
     */
    public void xlsxBomExportVulnerabilities(Workbook workbook, ExporterContext context) {
        final List<String> vulnerabilitiesHeaders = getVulnerabilitiesHeaders();
        context.notify(BomExporterEvents.exportVulnerabilities(context.getVulnerabilities().size()));
        final Sheet sheetVulnerabilities = workbook.createSheet(fU.t("scar_export_vulnerabilities"));
        final Row headerVulnerabilities = sheetVulnerabilities.createRow(0);
        vulnerabilitiesHeaders.forEach(h -> xlsxPoiUtils.createHeader(headerVulnerabilities, h));
        context.getVulnerabilities().forEach(lightVulView -> {
            context.notify(BomExporterEvents.exportVulnerability());
            // The row is created before the lookup, so a vulnerability for which getVulInfos
            // returns empty leaves a blank row rather than being skipped.
            Row row = sheetVulnerabilities.createRow(sheetVulnerabilities.getLastRowNum() + 1);
            vulService.getVulInfos(lightVulView).ifPresent(vulVertex -> addVulnerabilityDetail(row, vulVertex, lightVulView));
        });
        context.notify(BomExporterEvents.resizeVulnerabilityColumns());
        IntStream.range(0, vulnerabilitiesHeaders.size()).forEach(sheetVulnerabilities::autoSizeColumn);
    }

    /**
     * The component KPI sheet stacks its blocks 15 rows apart: category at 1, obsolescence at 16,
     * compliance at 31, vulnerability at 46, then the optional top-10 blocks from 61.
     */
    private void xlsxBomExportKpis(ExporterContext context, Workbook workbook) {
        context.notify(BomExporterEvents.exportXlsxKPIs());
        String logScale = fU.t("scar_export_logarithmic_scale_message");
        /* Components KPIs */
        Sheet sheet = workbook.createSheet(fU.t("scar_export_kpis_components"));
        String components = fU.t("scar_export_components");
        exportComponentsByCategory(sheet, context.getKpIs().getComponentsByCategory(), logScale, components);
        exportComponentsByObsolescence(sheet, context.getKpIs().getComponentsByObsolescence(), logScale, components);
        exportComponentsByCompliance(sheet, context.getComponents().size(),
                context.getKpIs().getComponentsByCompliance(), logScale, components);
        exportComponentsByVulnerability(sheet, context.getComponents().size(),
                context.getKpIs().getComponentsByVulnerability(), logScale, components);
        // startRow only advances past a top-10 block that was written. For example, with no
        // licences but languages and topics present, languages go to row 61 and topics to row 76,
        // with no gap.
        int startRow = 61;
        if (!context.getKpIs().getComponentsTop10License().isEmpty()) {
            exportTop10ComponentLicenses(sheet, context.getKpIs().getComponentsTop10License(), startRow, logScale, components);
            startRow += 15;
        }
        if (!context.getKpIs().getComponentsTop10Language().isEmpty()) {
            exportTop10ComponentLanguages(sheet, context.getKpIs().getComponentsTop10Language(), startRow, logScale, components);
            startRow += 15;
        }
        if (!context.getKpIs().getComponentsTop10Topic().isEmpty()) {
            exportTop10ComponentTopics(sheet, context.getKpIs().getComponentsTop10Topic(), startRow, logScale, components);
        }
        /* Files KPIs*/
        sheet = workbook.createSheet(fU.t("scar_export_kpis_files"));
        String files = fU.t("scar_export_files_count");
        exportFilesBySource(sheet, context.getKpIs().getFilesBySource(), logScale, files);
        exportTop10FileExtensions(sheet, context.getKpIs().getFilesTop10Extension(), logScale, files);
    }

    /**
     * No column index is passed, so these writes must stay in the same order as getFileHeaders.
     * The size is written as text through Long.toString, not as a number. Licences go through
     * writeRiskyValues with getLicenseColor as the colour choice.
     */
    public void exportFile(Row row, FileView file, ComponentView component) {
        xlsxPoiUtils.writeCellValue(row, file.getName());
        xlsxPoiUtils.writeCellValue(row, component.getName());
        xlsxPoiUtils.writeCellValue(row, file.getPath());
        xlsxPoiUtils.writeCellValue(row, Long.toString(file.getSize()));
        xlsxPoiUtils.writeCellValue(row, file.getVersion());
        xlsxPoiUtils.writeRiskyValues(row, file.getLicenses(), LightLicenseView::getSpdxId, this::getLicenseColor);
        xlsxPoiUtils.writeCellValue(row, file.getComments());
    }

    /**
     * These fifteen writes match the fifteen entries of getComponentHeaders one to one and must
     * stay in that order. List fields (versions, references, topics, languages) are joined with "
     * | " into a single cell.
     */
    public void exportComponent(Row row, ComponentView componentView) {
        xlsxPoiUtils.writeCellValue(row, componentView.getName());
        xlsxPoiUtils.writeCellValue(row, componentView.getDescription());
        xlsxPoiUtils.writeCellValue(row, componentView.getCategory());
        xlsxPoiUtils.writeCellValue(row, componentView.getSource());
        xlsxPoiUtils.writeCellValue(row, componentView.getRepository());
        xlsxPoiUtils.writeRiskyValues(row, componentView.getVulnerabilities(), LightVulnerabilityView::getVulId, this::getRiskColor);
        xlsxPoiUtils.writeRiskyValues(row, componentView.getLicenses(), LightLicenseView::getSpdxId, this::getLicenseColor);
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", componentView.getVersions()));
        xlsxPoiUtils.writeCellValue(row, componentView.getLatestVersion());
        xlsxPoiUtils.writeRiskyValue(row, componentView.getUpToDate(), this::getObsolescenceColor);
        xlsxPoiUtils.writeCellValue(row, componentView.getPath());
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", componentView.getReferences()));
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", componentView.getTopics()));
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", componentView.getLanguages()));
        xlsxPoiUtils.writeCellValue(row, componentView.getComments());
    }

    /**
     * Builds the table in the fixed order of Type.getCategoryTypes, filling missing categories
     * with 0, so every category appears even when nothing falls into it; if a type repeats, the
     * merge keeps the first.
     */
    public void exportComponentsByCategory(Sheet sheet, Map<String, Number> data, String logScale, String components) {
        final Map<String, Number> sorted = Stream.of(Type.getCategoryTypes()).collect(Collectors.toMap(s -> s, s -> data.getOrDefault(s, 0), (e1, e2) -> e1, LinkedHashMap::new));
        xlsxPoiUtils.writeTable(sheet, 1, fU.t("scar_export_category"), components, sorted ,true, logScale);
        xlsxPoiUtils.drawXlsxBarChart(sheet, 1, fU.t("scar_export_comp_by_category"), XlsxColorUtils.componentCategories());
    }

    /**
     * Same fixed-order fill as the category table, over obsolescence levels, drawn as a column
     * chart at row 16.
     */
    public void exportComponentsByObsolescence(Sheet sheet, Map<String, Number> data, String logScale, String components) {
        final Map<String, Number> sorted = Stream.of(Type.getObsolescenceLevels()).collect(Collectors.toMap(s -> s, s -> data.getOrDefault(s, 0), (e1, e2) -> e1, LinkedHashMap::new));
        xlsxPoiUtils.writeTable(sheet, 16, fU.t("scar_export_components_obsolescence"), components, sorted, true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, 16, fU.t("scar_export_comp_by_obsolescence"), XlsxColorUtils.componentObsolescence());
    }

    public void exportComponentsByCompliance(Sheet sheet, int componentsCount, Map<String, Number> data, String logScale, String components) {
        // Filled in the fixed order of the compliance levels. The replace below only takes effect
        // when NONE is a level and currently maps to Integer 0; it then subtracts the sum of all
        // levels from componentsCount. For example, 100 components with 30 in one level and 20 in
        // another leave 50 for NONE.
        final Map<String, Number> sorted = Stream.of(Type.getComplianceLevels()).collect(Collectors.toMap(s -> s, s -> data.getOrDefault(s, 0), (e1, e2) -> e1, LinkedHashMap::new));
        // NONE gets the components not counted in any other level
        sorted.replace("NONE", 0, componentsCount - sorted.values().stream().mapToInt(Number::intValue).sum());
        xlsxPoiUtils.writeTable(sheet, 31, fU.t("scar_export_compliance"), components , sorted ,true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, 31, fU.t("scar_export_comp_by_compliance"), XlsxColorUtils.componentCompliance());
    }

    public void exportComponentsByVulnerability(Sheet sheet, int componentsCount, Map<String, Number> data, String logScale, String components) {
        // Same scheme as compliance: with 40 components and 10 counted in other levels, NONE
        // becomes 30, as long as it started at 0.
        final Map<String, Number> sorted = Stream.of(Type.getVulnerabilityLevels()).collect(Collectors.toMap(s -> s, s -> data.getOrDefault(s, 0), (e1, e2) -> e1, LinkedHashMap::new));
        // NONE gets the components not counted in any other level
        sorted.replace("NONE", 0, componentsCount - sorted.values().stream().mapToInt(Number::intValue).sum());
        xlsxPoiUtils.writeTable(sheet, 46, fU.t("scar_export_vulnerability"), components, sorted, true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, 46, fU.t("scar_export_comp_by_vulnerability"), XlsxColorUtils.risk());
    }

    /**
     * No empty check here because the caller only calls it with a non-empty map. Keys are
     * uppercased by sortMap, and passing null for the colours leaves them to xlsxPoiUtils.
     */
    public void exportTop10ComponentLicenses(Sheet sheet, Map<String, Number> data, int startRow, String logScale, String components) {
        final Map<String, Number> sorted = sortMap(data, false);
        xlsxPoiUtils.writeTable(sheet, startRow, fU.t("scar_export_license"), components, sorted, true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, startRow, fU.t("scar_export_comp_top10_licenses"), null);
    }

    /**
     * Keeps the key case, unlike licences and topics, and draws a pie chart rather than columns.
     */
    public void exportTop10ComponentLanguages(Sheet sheet, Map<String, Number> data, int startRow, String logScale, String components) {
        if (data.isEmpty()) { return; }
        final Map<String, Number> sorted = sortMap(data, true);
        xlsxPoiUtils.writeTable(sheet, startRow, fU.t("scar_export_language"), components, sorted, false, logScale);
        xlsxPoiUtils.drawXlsxPieChart(sheet, startRow, fU.t("scar_export_comp_top10_language"));
    }

    public void exportTop10ComponentTopics(Sheet sheet, Map<String, Number> data, int startRow, String logScale, String components) {
        if (data.isEmpty()) { return; }
        final Map<String, Number> sorted = sortMap(data, false);
        xlsxPoiUtils.writeTable(sheet, startRow, fU.t("scar_export_topic"), components, sorted, true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, startRow, fU.t("scar_export_comp_top10_topics"), null);
    }

    /**
     * Starts the files KPI sheet at row 1, in the fixed order of the source types, with 0 for
     * sources absent from the data.
     */
    public void exportFilesBySource(Sheet sheet, Map<String, Number> data, String logScale, String files) {
        final Map<String, Number> sorted = Stream.of(Type.getSourcesTypes()).collect(Collectors.toMap(s -> s, s -> data.getOrDefault(s, 0), (e1, e2) -> e1, LinkedHashMap::new));
        xlsxPoiUtils.writeTable(sheet, 1, fU.t("scar_export_source"), files, sorted, true, logScale);
        xlsxPoiUtils.drawXlsxColChart(sheet, 1, fU.t("scar_export_files_by_source"), XlsxColorUtils.fileSources());
    }

    /**
     * Placed at row 16, under the files-by-source block; an empty map writes nothing, leaving only
     * the source block on the sheet.
     */
    public void exportTop10FileExtensions(Sheet sheet, Map<String, Number> data, String logScale, String files) {
        if (data.isEmpty()) { return; }
        final Map<String, Number> sorted = sortMap(data, true);
        xlsxPoiUtils.writeTable(sheet, 16, fU.t("scar_export_extension"),files, sorted, false, logScale);
        xlsxPoiUtils.drawXlsxPieChart(sheet, 16, fU.t("scar_export_files_top10_extensions"));
    }

    /**
     * Drops any OTHERS entry regardless of case and orders the rest by descending intValue into a
     * LinkedHashMap, so the tables read largest first. When keys are uppercased, keys that differ
     * only in case collide and the earlier, larger one wins. For example, {mit=5, MIT=3, Others=9}
     * becomes {MIT=5}.
     */
    private Map<String, Number> sortMap(Map<String, Number> data, boolean keepKeyCase) {
        final Stream<Map.Entry<String, Number>> stream = data.entrySet().stream()
                .filter(m -> !m.getKey().equalsIgnoreCase("OTHERS"))
                .sorted(Map.Entry.<String, Number>comparingByValue(Comparator.comparingInt(Number::intValue).reversed()));
        return keepKeyCase
                ? stream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new))
                : stream.collect(Collectors.toMap(e -> e.getKey().toUpperCase(), Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * The seven writes line up with getLicenseHeaders in order.
     */
    private void addLicenceDetail(Row row, LicenseVertex licenseVertex) {
        xlsxPoiUtils.writeCellValue(row, licenseVertex.getSpdxId());
        xlsxPoiUtils.writeCellValue(row, licenseVertex.getTitle());
        xlsxPoiUtils.writeCellValue(row, licenseVertex.getDescription());
        xlsxPoiUtils.writeCellValue(row, licenseVertex.getCategory());
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", licenseVertex.getProperties()));
        xlsxPoiUtils.writeCellValue(row, licenseVertex.getUrl());
        // A text longer than the limit keeps its first maxChar-3 characters plus "...", so the
        // result is exactly maxChar long; shorter texts are written unchanged.
        final String text = licenseVertex.getText().length() > maxChar ?
                licenseVertex.getText().substring(0, maxChar - 3).concat("...") : licenseVertex.getText();
        xlsxPoiUtils.writeCellValue(row, text);
    }

    /**
     * The severity cell also receives the light view and getRiskColor so it can be coloured.
     * getPublished must be non-null, since toString is called on it directly.
     */
    private void addVulnerabilityDetail(Row row, VulnerabilityVertex vulnerabilityVertex, LightVulnerabilityView lightVulView) {
        xlsxPoiUtils.writeCellValue(row, vulnerabilityVertex.getVId());
        xlsxPoiUtils.writeCellValue(row, vulnerabilityVertex.getType());
        xlsxPoiUtils.writeCellValueForVulnerability(row, vulnerabilityVertex.getSeverity(), lightVulView, this::getRiskColor);
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", vulnerabilityVertex.getCwes()));
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", vulnerabilityVertex.getDescription()));
        xlsxPoiUtils.writeCellValue(row, vulnerabilityVertex.getPublished().toString());
        xlsxPoiUtils.writeCellValue(row, String.join(" | ", vulnerabilityVertex.getReferences()));
    }

    /**
     * Matches obsolescence levels ignoring case. Unknown values and null fall through to grey,
     * because equalsIgnoreCase on a literal returns false for null.
     */
    private IndexedColors getObsolescenceColor(String obsolescence) {
        return "OUTDATED".equalsIgnoreCase(obsolescence) ? IndexedColors.VIOLET
                : "HIGH".equalsIgnoreCase(obsolescence) ? IndexedColors.RED
                : "MEDIUM".equalsIgnoreCase(obsolescence) ? IndexedColors.ORANGE
                : "LOW".equalsIgnoreCase(obsolescence) ? IndexedColors.DARK_YELLOW
                : "UPTODATE".equalsIgnoreCase(obsolescence) ? IndexedColors.GREEN
                : IndexedColors.GREY_50_PERCENT;
    }

    /**
     * Colours by the light view's own severity; a null or unrecognised severity gives black, while
     * the vulnerability itself must be non-null.
     */
    private IndexedColors getRiskColor(LightVulnerabilityView vulnerability) {
        final String severity = vulnerability.getSeverity();
        return "CRITICAL".equalsIgnoreCase(severity) ? IndexedColors.VIOLET
                : "HIGH".equalsIgnoreCase(severity) ? IndexedColors.RED
                : "MEDIUM".equalsIgnoreCase(severity) ? IndexedColors.ORANGE
                : "LOW".equalsIgnoreCase(severity) ? IndexedColors.DARK_YELLOW
                : IndexedColors.BLACK;
    }

    /**
     * Maps licence compliance NO, CONDITIONAL and YES to red, orange and green, ignoring case;
     * anything else, null included, gives grey.
     */
    private IndexedColors getLicenseColor(LightLicenseView license) {
        final String compliance = license.getCompliance();
        return "NO".equalsIgnoreCase(compliance) ? IndexedColors.RED
                : "CONDITIONAL".equalsIgnoreCase(compliance) ? IndexedColors.ORANGE
                : "YES".equalsIgnoreCase(compliance) ? IndexedColors.GREEN
                : IndexedColors.GREY_50_PERCENT;
    }

    /**
     * Column order here defines the components sheet layout and the number of columns auto-sized.
     * The assert only runs when assertions are enabled.
     */
    public List<String> getComponentHeaders(){
        assert fU != null;
        return Arrays.asList(
                fU.t("scar_export_components_name"),
                fU.t("scar_export_components_description"),
                fU.t("scar_export_components_category"),
                fU.t("scar_export_source"),
                fU.t("scar_export_components_repository"),
                fU.t("scar_export_components_vulnerabilities"),
                fU.t("scar_export_components_licenses"),
                fU.t("scar_export_components_versions"),
                fU.t("scar_export_components_latest_version"),
                fU.t("scar_export_components_obsolescence"),
                fU.t("scar_export_components_path"),
                fU.t("scar_export_references"),
                fU.t("scar_export_components_topics"),
                fU.t("scar_export_components_languages"),
                fU.t("scar_export_components_comments")
        );
    }

    /**
     * Seven headers, matching the seven writes in exportFile in the same order.
     */
    public List<String> getFileHeaders(){
        assert fU != null;
        return Arrays.asList(
                fU.t("scar_export_file_name"),
                fU.t("scar_export_component"),
                fU.t("scar_export_components_path"),
                fU.t("scar_export_file_size"),
                fU.t("scar_export_file_version"),
                fU.t("scar_export_licenses"),
                fU.t("scar_export_components_comments")
        );
    }

    /**
     * Seven headers, matching addLicenceDetail column for column.
     */
    public List<String> getLicenseHeaders() {
        assert fU != null;
        return Arrays.asList(
                fU.t("scar_export_license_spdx_id"),
                fU.t("scar_export_title"),
                fU.t("scar_export_components_description"),
                fU.t("scar_export_components_category"),
                fU.t("scar_export_properties"),
                fU.t("scar_export_url"),
                fU.t("scar_export_text")
        );
    }

    /**
     * Seven headers, matching addVulnerabilityDetail in order, with severity as the third column.
     */
    public List<String> getVulnerabilitiesHeaders(){
        assert fU != null;
        return Arrays.asList(
                fU.t("scar_export_vulnerability_name"),
                fU.t("scar_export_vulnerability_type"),
                fU.t("scar_export_vulnerabilities_severity"),
                fU.t("scar_export_vulnerability_cwe"),
                fU.t("scar_export_vulnerability_description"),
                fU.t("scar_export_vulnerability_published"),
                fU.t("scar_export_vulnerability_references")
        );
    }
}
