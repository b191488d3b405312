/*
 * Writes the BOM summary parts of a Word export: a two-column table of project details, a bar
 * chart with a matching count table, and a notice when only some categories are exported. Each
 * method appends to the given XWPFDocument, so the order of the parts in the document follows the
 * order in which callers invoke them. Labels come from FilesUtils.t lookups and values from the
 * ExporterContext.
 */
package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.DateUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.CellData;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.RowData;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.TableColumn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class BomInfosService {

    private final DocxPoiUtils poiUtils;
    private final FilesUtils fU;

    public BomInfosService(DocxPoiUtils poiUtils, FilesUtils filesUtils) {
        this.poiUtils = poiUtils;
        this.fU = filesUtils;
    }

    public void createBomInfosTable(ExporterContext context, XWPFDocument document, String font) {

        // Column widths total 5000, the same total as the other tables in this export, with a
        // narrow title column.
        final int[] cellWidths = new int[] {900, 4100};

        List<String> rowTitles = new ArrayList<>();
        rowTitles.add(fU.t("scar_export_bom_infos_project"));
        rowTitles.add(fU.t("scar_export_bom_infos_product"));
        rowTitles.add(fU.t("scar_export_bom_infos_creation_date"));
        rowTitles.add(fU.t("scar_export_bom_infos_review_step"));
        rowTitles.add(fU.t("scar_export_bom_infos_bom_version"));
        rowTitles.add(fU.t("scar_export_bom_infos_policy_name"));

        // Values are added in the same order as the titles; the loop below pairs them by index, so
        // both lists must hold six entries.
        List<String> rowValues = new ArrayList<>();
        rowValues.add(context.getConfiguration().getProject());
        rowValues.add(context.getConfiguration().getProduct());

        // The creation Instant is turned into a Date for DateUtils to format.
        Date date = Date.from(context.getCreated());
        String dateStr = DateUtils.formatDateWithPattern(date);
        rowValues.add(dateStr);
        rowValues.add(context.getReviewStep());
        rowValues.add(context.getConfiguration().getVersion());
        rowValues.add(context.getLicensePolicy());

        List<RowData> rowDataList = new ArrayList<>();
        // Each row puts the title, marked with color 4AA3DF and the true flag, beside its plain
        // value.
        for (int i = 0; i < rowTitles.size(); i++) {
            List<CellData> cellDataList = new ArrayList<>();
            cellDataList.add(new CellData(rowTitles.get(i), BigInteger.valueOf(cellWidths[0]), "4AA3DF", null, true,
                    ParagraphAlignment.LEFT));
            cellDataList.add(new CellData(rowValues.get(i), BigInteger.valueOf(cellWidths[1]), null, null, false,
                    ParagraphAlignment.LEFT));
            rowDataList.add(new RowData(cellDataList));
        }
        poiUtils.initNewTable(null, rowDataList, document, font, false);
        // A line break separates the table from whatever is appended next.
        poiUtils.addLineBreak(document);
    }

    public void exportBomInfosCountsChart(ExporterContext context, XWPFDocument document, String font) {
        String[] categories = Type.getBomInfosCountsTypes();

        // Counts follow the order of getBomInfosCountsTypes: components and files come from
        // context counters, licenses and vulnerabilities from list sizes. For example 120
        // components, 3400 files, 15 licenses and 8 vulnerabilities give {120.0, 3400.0, 15.0,
        // 8.0}.
        Double[] values = {
                (double) context.getComponentCount(),
                (double) context.getFileCount(),
                (double) context.getLicenses().size(),
                (double) context.getVulnerabilities().size()
        };

        String[] colors = ColorUtils.getGlobalCountsColors();

        createChartAndTableBomInfosCounts(document, categories, values, colors, font);
    }

    /**
     * Draws the bar chart and then a table repeating the same counts, each row carrying the same
     * color entry that was passed to the chart.
     */
    private void createChartAndTableBomInfosCounts(XWPFDocument document, String[] categories, Double[] values,
            String[] colors, String font) {

        poiUtils.createBarChart(document, fU.t("scar_export_global_counts"), categories, values, true,
                fU.t("scar_export_logarithmic_scale_chart"), colors, BarDirection.COL, 3500000, false,
                true, false, font);

        final int[] cellWidths = new int[] {4000, 1000};

        List<TableColumn> columnTitles = new ArrayList<>();
        columnTitles.add(new TableColumn(fU.t("scar_export_element"), BigInteger.valueOf(cellWidths[0]),
                ParagraphAlignment.LEFT));
        columnTitles.add(new TableColumn(fU.t("scar_export_count"), BigInteger.valueOf(cellWidths[1]),
                ParagraphAlignment.CENTER));

        List<RowData> rowData = new ArrayList<>();
        int i = 0;
        // i walks values and colors in step with categories, so both arrays need at least as many
        // entries as there are categories.
        for (String category : categories) {
            List<CellData> cellDataList = new ArrayList<>();
            cellDataList.add(new CellData(category, BigInteger.valueOf(cellWidths[0]), null, colors[i], true,
                    ParagraphAlignment.LEFT));
            // Math.round turns 3400.0 into 3400, so counts print without a decimal part.
            cellDataList.add(new CellData(String.valueOf(Math.round(values[i])), BigInteger.valueOf(cellWidths[1]),
                    null, null, false, ParagraphAlignment.CENTER));
            rowData.add(new RowData(cellDataList));
            i++;
        }
        poiUtils.initNewTable(columnTitles, rowData, document, font, false);
    }

    /**
     * The notice appears only when fewer categories are selected for export than DefaultCategory
     * defines.
     */
    public void createSelectedCategoriesMessage(ExporterContext context, XWPFDocument document, String font) {
        if (context.getConfiguration().getExportCategories().size() < DefaultCategory.values().length) {
            poiUtils.createUserMessage(document, fU.t("scar_export_bom_infos_selected_categories"), font);
        }
    }
}
