/*
 * Builds the KPI chapters of a DOCX export with Apache POI. Each public export method turns one
 * KPI from the exporter context into an ordered map from label to count, plus a color array
 * matched to it by index, and hands both to exportCounts. exportCounts draws a pie or column chart
 * and then a two-column table. Fixed-level KPIs go through fixedKeys and top-ten KPIs through
 * top10. Compliance and vulnerability also get a derived NONE bucket from setNone. The methods
 * only append to the document, so the order in which callers invoke them is the order of the
 * chapters.
 */
package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.dto.LicenseDto;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.utils.ArrayUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.TextUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.CellData;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.RowData;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.TableColumn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Writes the KPI chapters of the DOCX export: for each KPI a chart and a table of its counts. The
 * keys and colors follow the Type and ColorUtils arrays, as in the XLSX KPI sheets.
 */
public class KpisService {

    /**
     * Passed to createBarChart for every column chart; the pie chart helper takes no such value.
     */
    private static final int CHART_HEIGHT = 3500000;
    /**
     * Label and count widths, used both for the column headers and for every cell so the two stay
     * aligned; the label column is four times as wide.
     */
    private static final int[] CELL_WIDTHS = {4000, 1000};
    /**
     * The bucket top10 leaves out, matched ignoring case.
     */
    private static final String OTHERS = "OTHERS";

    private final DocxPoiUtils poiUtils;
    private final FilesUtils fU;
    private final TextUtils textUtils;
    private final ArrayUtils arrayUtils;

    /**
     * No per-export state is stored on the service; each method takes its document, context and
     * font as arguments.
     */
    public KpisService(DocxPoiUtils poiUtils, FilesUtils filesUtils, TextUtils textUtils, ArrayUtils arrayUtils) {
        this.poiUtils = poiUtils;
        this.fU = filesUtils;
        this.textUtils = textUtils;
        this.arrayUtils = arrayUtils;
    }

    /**
     * KPIs are computed on the whole BOM, so a filtered export says that they cover every category.
     */
    public void createSelectedCategoriesMessage(XWPFDocument document, ExporterContext context, String font) {
        // Only the sizes are compared: a selection is treated as filtered when it has fewer
        // entries than DefaultCategory has constants. A list holding every category gives no
        // message.
        if (context.getConfiguration().getExportCategories().size() < DefaultCategory.values().length) {
            poiUtils.createUserMessage(document, fU.t("scar_export_kpis_selected_categories"), font);
        }
    }

    public void exportBomComponentByLicenseRisk(XWPFDocument document, ExporterContext context, String font, Type[] licensesRisks) {
        // Level names keep the array order, so the key at index i and colors[i] describe the same
        // risk level.
        Map<String, Number> data = new LinkedHashMap<>();
        String[] colors = new String[licensesRisks.length];
        for (int i = 0; i < licensesRisks.length; i++) {
            data.put(licensesRisks[i].getLevelName(), licensesRisks[i].getComponentsNumber());
            colors[i] = licensesRisks[i].getColor();
        }
        // The true flag selects the pie chart for this KPI.
        exportCounts(document, fU.t("scar_export_comp_by_license_risk"), fU.t("scar_export_license_risk"),
                fU.t("scar_export_components"), data, colors, true, font);
    }

    public void exportBomComponentByLicenses(XWPFDocument document, ExporterContext context, String font, List<LicenseDto> licensesRiskAndComponents) {
        Map<String, Number> data = new LinkedHashMap<>();
        List<String> colors = new ArrayList<>();
        // The list is already ordered by component count, most used first.
        licensesRiskAndComponents.forEach(l -> {
            if (!data.containsKey(l.getLicense().getSpdxId())) {
                data.put(l.getLicense().getSpdxId(), l.getComponentNumber());
                colors.add(l.getLicenseRisk().getColor());
            }
        });
        // Drawn as a column chart with one color per license.
        exportCounts(document, fU.t("scar_export_comp_by_licenses"), fU.t("scar_export_license"),
                fU.t("scar_export_components"), data, colors.toArray(new String[0]), false, font);
    }

    public void exportBomComponentByCategory(XWPFDocument document, ExporterContext context, String font) {
        // Keys and colors come from the paired Type and ColorUtils arrays, so a category absent
        // from the KPI still shows, with count 0.
        exportCounts(document, fU.t("scar_export_comp_by_category"), fU.t("scar_export_category"), fU.t("scar_export_components"),
                fixedKeys(Type.getCategoryTypes(), context.getKpIs().getComponentsByCategory()),
                ColorUtils.getCategoryColors(), false, font);
    }

    public void exportBomComponentByCompliance(XWPFDocument document, ExporterContext context, String font) {
        // NONE is appended after the fixed levels as the last key. exportCounts colors its label
        // only if the colors array reaches that index.
        Map<String, Number> data = fixedKeys(Type.getComplianceLevels(), context.getKpIs().getComponentsByCompliance());
        // Uses the total component count; e.g. 10 components with 3 in one level and 2 in another
        // give NONE = 5.
        setNone(data, context.getComponents().size());
        exportCounts(document, fU.t("scar_export_comp_by_compliance"), fU.t("scar_export_compliance"), fU.t("scar_export_components"),
                data, ColorUtils.getComplianceColors(), false, font);
    }

    public void exportBomComponentByObsolescence(XWPFDocument document, ExporterContext context, String font) {
        // Fixed obsolescence levels only, with no derived NONE bucket, unlike compliance and
        // vulnerability.
        exportCounts(document, fU.t("scar_export_comp_by_obsolescence"), fU.t("scar_export_components_obsolescence"), fU.t("scar_export_components"),
                fixedKeys(Type.getObsolescenceLevels(), context.getKpIs().getComponentsByObsolescence()),
                ColorUtils.getObsolescenceColors(), false, font);
    }

    public void exportBomComponentByVulnerabilities(XWPFDocument document, ExporterContext context, String font) {
        Map<String, Number> data = fixedKeys(Type.getVulnerabilityLevels(), context.getKpIs().getComponentsByVulnerability());
        // Same derivation as for compliance: NONE is the component total minus every other
        // vulnerability level.
        setNone(data, context.getComponents().size());
        exportCounts(document, fU.t("scar_export_comp_by_vulnerability"), fU.t("scar_export_vulnerability"), fU.t("scar_export_components"),
                data, ColorUtils.getVulnerabilitiesColors(), false, font);
    }

    public void exportBomComponentTop10Languages(XWPFDocument document, ExporterContext context, String font) {
        // No colors are passed, so exportCounts leaves every label cell uncolored; the true flag
        // draws a pie chart.
        exportCounts(document, fU.t("scar_export_comp_top10_language"), fU.t("scar_export_language"), fU.t("scar_export_components"),
                top10(context.getKpIs().getComponentsTop10Language()), null, true, font);
    }

    public void exportBomComponentTop10Topics(XWPFDocument document, ExporterContext context, String font) {
        exportCounts(document, fU.t("scar_export_comp_top10_topics"), fU.t("scar_export_topic"), fU.t("scar_export_components"),
                top10(context.getKpIs().getComponentsTop10Topic()), null, false, font);
    }

    public void exportBomFilesBySource(XWPFDocument document, ExporterContext context, String font) {
        // Counts files rather than components, which is why the count label differs.
        exportCounts(document, fU.t("scar_export_files_by_source"), fU.t("scar_export_source"), fU.t("scar_export_files_count"),
                fixedKeys(Type.getSourcesTypes(), context.getKpIs().getFilesBySource()),
                ColorUtils.getSourcesColors(), false, font);
    }

    public void exportBomFilesTop10Extensions(XWPFDocument document, ExporterContext context, String font) {
        // Another top-ten KPI without colors, drawn as a pie chart.
        exportCounts(document, fU.t("scar_export_files_top10_extensions"), fU.t("scar_export_extension"), fU.t("scar_export_files_count"),
                top10(context.getKpIs().getFilesTop10Extension()), null, true, font);
    }

    /**
     * One KPI block: a doughnut or a log-scale column chart, then a two-column table of the counts
     * whose labels take the chart colors. An empty KPI gives its title and a "No ... found" line.
     */
    private void exportCounts(XWPFDocument document, String title, String keyLabel, String countLabel,
                              Map<String, Number> data, String[] colors, boolean pie, String font) {
        // An empty map, e.g. a top10 KPI that was null or held only OTHERS, writes just a centered
        // size-15 title, the nothing-found line and a break, with no chart and no table.
        if (data.isEmpty()) {
            poiUtils.createParagraph(title, document, 15, false, false, ParagraphAlignment.CENTER, font, false);
            poiUtils.noElementToWrite(document, keyLabel);
            poiUtils.addLineBreak(document);
            return;
        }
        // Keys and values are read from the same map in its iteration order, so index i of each
        // refers to one entry.
        String[] keys = data.keySet().toArray(new String[0]);
        // Counts below zero (a derived NONE or UNDEFINED bucket) cannot be drawn, so they show as 0.
        Double[] values = data.values().stream().map(v -> Math.max(0D, v.doubleValue())).toArray(Double[]::new);

        if (pie) {
            // Values come before keys for the pie helper but after them for the bar helper,
            // matching each helper's parameter order.
            poiUtils.createPieChart(document, title, values, keys, colors);
        } else {
            poiUtils.createBarChart(document, title, keys, values, true, fU.t("scar_export_logarithmic_scale_chart"),
                    colors, BarDirection.COL, CHART_HEIGHT, true, true, false, font);
        }

        List<TableColumn> columns = new ArrayList<>();
        columns.add(new TableColumn(keyLabel, BigInteger.valueOf(CELL_WIDTHS[0]), ParagraphAlignment.LEFT));
        columns.add(new TableColumn(countLabel, BigInteger.valueOf(CELL_WIDTHS[1]), ParagraphAlignment.CENTER));
        List<RowData> rows = new ArrayList<>();
        // One row per key, in chart order.
        for (int i = 0; i < keys.length; i++) {
            List<CellData> cells = new ArrayList<>();
            cells.add(new CellData(keys[i], BigInteger.valueOf(CELL_WIDTHS[0]), null,
                    colors != null && i < colors.length ? colors[i] : null, true, ParagraphAlignment.LEFT));
            // Counts are rounded from the clamped doubles, so a negative NONE shows as 0 and a
            // count of 2.5 shows as 3.
            cells.add(new CellData(String.valueOf(Math.round(values[i])), BigInteger.valueOf(CELL_WIDTHS[1]), null, null,
                    false, ParagraphAlignment.CENTER));
            rows.add(new RowData(cells));
        }
        // The table follows its chart, and a line break separates this block from the next KPI.
        poiUtils.initNewTable(columns, rows, document, font, false);
        poiUtils.addLineBreak(document);
    }

    /**
     * Every key of the fixed list in its order, with 0 for the keys missing from the KPI.
     */
    private Map<String, Number> fixedKeys(String[] keys, Map<String, Number> kpi) {
        // A null KPI map is treated as empty, so every fixed key gets 0.
        Map<String, Number> source = Optional.ofNullable(kpi).orElse(Collections.emptyMap());
        Map<String, Number> data = new LinkedHashMap<>();
        for (String key : keys) {
            // Keys outside the fixed list are ignored and the list order is kept; e.g. keys [A, B,
            // C] with kpi {B=4, X=2} give {A=0, B=4, C=0}.
            data.put(key, source.getOrDefault(key, 0));
        }
        return data;
    }

    /**
     * NONE gets the components counted in no other level.
     */
    private void setNone(Map<String, Number> data, int componentsCount) {
        // NONE is first reset to 0 so that any NONE value already in the map stays out of the sum.
        // A new NONE key is placed last, while an existing one keeps its position.
        data.put("NONE", 0);
        // Values are summed as ints, so fractions are truncated. The result goes negative when the
        // levels total more than the component count; e.g. 10 components with levels 6 and 7 give
        // -3, which exportCounts shows as 0.
        data.put("NONE", componentsCount - data.values().stream().mapToInt(Number::intValue).sum());
    }

    /**
     * Drops the OTHERS bucket and orders the entries by decreasing count.
     */
    private Map<String, Number> top10(Map<String, Number> kpi) {
        Map<String, Number> data = new LinkedHashMap<>();
        // A null map counts as empty. No cut to ten happens here: every entry except OTHERS, in
        // any case, is kept, and ties keep the source iteration order because the stream sort is
        // stable. E.g. {java=5, Others=9, go=7} gives {go=7, java=5}.
        Optional.ofNullable(kpi).orElse(Collections.emptyMap()).entrySet().stream()
                .filter(e -> !OTHERS.equalsIgnoreCase(e.getKey()))
                .sorted(Map.Entry.<String, Number>comparingByValue(Comparator.comparingDouble(Number::doubleValue)).reversed())
                .forEach(e -> data.put(e.getKey(), e.getValue()));
        return data;
    }
}
