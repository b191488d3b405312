/*
 * Writes the vulnerability section of a Word BOM export with Apache POI. For each vulnerability in
 * the exporter context, it fires an export event and writes a title through ComponentsService. It
 * then builds a two-column info table from the vertex that VulnerabilityDao loads. For "CVE"
 * entries it adds five-column CVSS tables. Tables are created with empty placeholder cells and
 * filled in afterwards by row and cell index, so the indexes recorded while collecting rows must
 * match the order in which the rows were added.
 */
package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.domain.BomExportFormat;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.utils.DateUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.RowData;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;

public class VulnerabilitiesService {

    private final DocxPoiUtils poiUtils;
    /**
     * Translator used through t(key) for every label; its returned labels also serve as keys into
     * the CVSS score maps.
     */
    private final FilesUtils fU;
    private final VulnerabilityDao vulDao;
    private final ComponentsService compService;

    /**
     * Version prefixes, used both to name the CVSS 3 version and to strip it from the vector text
     * in DOCX output.
     */
    public static final String CVSS31_VECTOR_PREFIX = "CVSS:3.1/";
    public static final String CVSS30_VECTOR_PREFIX = "CVSS:3.0/";

    public VulnerabilitiesService(DocxPoiUtils poiUtils, ComponentsService compService, VulnerabilityDao vulDao, FilesUtils filesUtils) {
        this.poiUtils = poiUtils;
        this.compService = compService;
        this.vulDao = vulDao;
        this.fU = filesUtils;
    }

    /* ####################################
     VULNERABILITIES
    #################################### */
    public void exportBomVulnerabilities(XWPFDocument document, ExporterContext context, String font) {
        // With no vulnerabilities in the context, a placeholder "nothing to write" message is
        // written instead of tables.
        if ( !context.getVulnerabilities().isEmpty() ) {
            // peek runs once per element because forEach is terminal, so one exportVulnerability
            // event is sent before each vulnerability is written.
            context.getVulnerabilities().stream().peek(v -> context.notify(BomExporterEvents.exportVulnerability()))
                    .forEach(v -> {
                        compService.createComponentTitle(document, v.getVulId(), font);
                        createVulnerabilityTable(v, document, font, context.getConfiguration()
                                .getExportFormat());
                    });
        } else {
            poiUtils.noElementToWrite(document, fU.t("scar_export_components_vulnerabilities"));
        }
    }

    public void createSelectedCategoriesMessage(XWPFDocument document, ExporterContext context, String font) {
        // The message appears only when the user kept a subset of categories. For example, 3
        // chosen out of 5 DefaultCategory values shows it, while all 5 does not.
        if ( context.getConfiguration().getExportCategories()
                .size() < DefaultCategory.values().length ) {
            poiUtils.createUserMessage(document, fU.t("scar_export_vulnerability_selected_categories"), font);
        }
    }

    /**
     * Looks up the full vertex by the light view's vulnerability id; the result is an empty
     * Optional when it is not found.
     */
    public Optional<VulnerabilityVertex> getVulInfos(LightVulnerabilityView v) {
        return vulDao.findByVId(v.getVulId());
    }

    /* ####################################
     VULNERABILITIES TABLES
    #################################### */

    private void createVulnerabilityTable(final LightVulnerabilityView v, XWPFDocument document, String font, BomExportFormat exportFormat) {

        // When no vertex is found, nothing but the trailing line break is written for this
        // vulnerability, even though the severity row is still collected.
        Optional<VulnerabilityVertex> vulInfosOptional = getVulInfos(v);
        VulnerabilityVertex vulInfos = null;
        if ( vulInfosOptional.isPresent() ) {
            vulInfos = vulInfosOptional.get();
        }

        // Grid widths of the label column and the value column.
        int[] cellWidths = { 700, 4300 };
        // Row indexes stay 0 unless the matching row is added; they are read only under the same
        // condition that added the row.
        int descriptionRowNumber = 0;
        int referencesRowNumber = 0;
        final List<RowData> rowDataList = new ArrayList<>();

        // Stays null when no severity Type's level name matches case-insensitively, and null is
        // then passed on as the cell colour.
        String severityColor = null;
        if ( StringUtils.isNotEmpty(v.getSeverity()) ) {
            // Find Color according to severity level
            for ( Type lr : Type.getVulnerabilitySeverities() ) {
                if ( lr.getLevelName()
                        .equalsIgnoreCase(v.getSeverity()) ) {
                    severityColor = lr.getColor();
                    break;
                }
            }

            // Fill vulnerability severity
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_vulnerabilities_severity"), "", cellWidths[0], "4AA3DF", severityColor, true));
        }

        if ( vulInfosOptional.isPresent() ) {

            // Fill vulnerability description
            if ( StringUtils.isNotEmpty(vulInfos.getDescription()) ) {
                rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_description"), "", cellWidths[0], "4AA3DF", null, false));
                // Index of the row just added. With a severity row at 0, the description lands at
                // 1.
                descriptionRowNumber = rowDataList.size() - 1;
            }

            // Fill vulnerability published date
            if ( vulInfos.getPublished() != null && vulInfos.getPublished()
                    .toEpochMilli() != 0 ) {
                rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_dialog_edit_vulnerability_field_published"),
                        DateUtils.formatDateWithPattern(Date.from(vulInfos.getPublished())), cellWidths[0], "4AA3DF", null, false));
            }

            if ( CollectionUtils.isNotEmpty(vulInfosOptional.get()
                    .getCwes()) ) {
                rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_dialog_edit_vulnerability_field_cwes"),
                        String.join(", ", vulInfos.getCwes()), cellWidths[0], "4AA3DF", null, false));
            }

            // Fill vulnerability references
            if ( CollectionUtils.isNotEmpty(vulInfos.getReferences()) ) {
                rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_references"), "", cellWidths[0], "4AA3DF", null, false));
                // For example, with severity, description, date and CWE rows present, references
                // is row 4.
                referencesRowNumber = rowDataList.size() - 1;
            }

            // The table gets one row per RowData in list order, which is what makes the recorded
            // indexes valid.
            XWPFTable table = poiUtils.initNewTable(null, rowDataList, document, font, true);

            // Explicit grid columns carry the two widths into the document's table grid.
            CTTblGrid grid = table.getCTTbl()
                    .addNewTblGrid();
            grid.addNewGridCol()
                    .setW(BigInteger.valueOf(cellWidths[0]));
            grid.addNewGridCol()
                    .setW(BigInteger.valueOf(cellWidths[1]));

            // Set Description
            if ( StringUtils.isNotEmpty(vulInfos.getDescription()) ) {
                // Description text goes into column 1 of its recorded row, replacing the empty
                // placeholder.
                poiUtils.createParagraphWithoutSpacing(table, vulInfos.getDescription(), descriptionRowNumber, 1, font);
            }

            // Set references
            if ( CollectionUtils.isNotEmpty(vulInfos.getReferences()) ) {
                poiUtils.setListLinksInTableCell(table, vulInfos.getReferences(), referencesRowNumber, font);
            }

            // Change severity color for row 0 cell 1
            if ( StringUtils.isNotEmpty(v.getSeverity()) ) {
                // Row 0 is the severity row whenever severity is non-empty. Its placeholder's
                // first run receives the text, the matching colour and bold, and paragraph spacing
                // is zeroed.
                XWPFParagraph para = table.getRow(0)
                        .getCell(1)
                        .getParagraphArray(0);
                para.getRuns()
                        .get(0)
                        .setText(v.getSeverity());
                para.getRuns()
                        .get(0)
                        .setColor(severityColor);
                para.getRuns()
                        .get(0)
                        .setBold(true);
                para.setSpacingAfter(0);
                para.setSpacingBefore(0);
            }

            // CVSS tables are added only for type exactly "CVE"; the comparison is case-sensitive.
            if ( "CVE".equals(v.getType()) ) {
                createCvssTables(vulInfos, document, font, exportFormat);
            }

        }
        // A line break follows every vulnerability, whether or not its vertex was found.
        poiUtils.addLineBreak(document);
    }

    /**
     * Create CVSS tables depends if multiple version are present or not
     *
     * @param document
     * @param font
     */
    private void createCvssTables(VulnerabilityVertex vulInfos, XWPFDocument document, String font, BomExportFormat exportFormat) {

        // A version's table is written if either its vector or its score map is non-empty. CVSS 2
        // comes first, then 3.
        boolean vector2Present = StringUtils.isNotEmpty(vulInfos.getVector2());
        boolean score2Present = MapUtils.isNotEmpty(vulInfos.getScores2());
        boolean vector3Present = StringUtils.isNotEmpty(vulInfos.getVector3());
        boolean score3Present = MapUtils.isNotEmpty(vulInfos.getScores3());

        if ( vector2Present || score2Present ) {
            createCvssTable(vulInfos.getScores2(), vulInfos, document, font, false, exportFormat);
        }

        if ( vector3Present || score3Present ) {
            createCvssTable(vulInfos.getScores3(), vulInfos, document, font, true, exportFormat);
        }
    }

    private void createCvssTable(Map<String, Double> score, VulnerabilityVertex vulInfos, XWPFDocument document, String font, boolean cvss3x, BomExportFormat exportFormat) {
        // Relative widths for version label, vector, base, exploitability and impact columns,
        // passed both to the grid and to each cell.
        int[] cellWidths = { 14, 46, 10, 18, 12 };
        poiUtils.setTablesJunction(document, 80);
        // A 2-row by 5-column table: row 0 holds the headers and row 1 holds the values.
        XWPFTable table = poiUtils.initTable(document, 2, cellWidths.length);
        CTTblGrid grid = table.getCTTbl()
                .addNewTblGrid();
        grid.addNewGridCol()
                .setW(BigInteger.valueOf(cellWidths[0]));
        grid.addNewGridCol()
                .setW(BigInteger.valueOf(cellWidths[1]));
        grid.addNewGridCol()
                .setW(BigInteger.valueOf(cellWidths[2]));
        grid.addNewGridCol()
                .setW(BigInteger.valueOf(cellWidths[3]));
        grid.addNewGridCol()
                .setW(BigInteger.valueOf(cellWidths[4]));

        String cellText;
        String vectorValue;

        if ( cvss3x ) {
            String[] vector3 = vector3Definition(vulInfos);
            cellText = vector3[1];
            // In DOCX the version prefix is stripped, so "CVSS:3.1/AV:N/AC:L" becomes "AV:N/AC:L";
            // the version is still shown in the label cell. Other formats keep the full vector.
            if ( BomExportFormat.DOCX.equals(exportFormat) ) {
                vectorValue = StringUtils.replace(StringUtils.replace(vector3[0], CVSS31_VECTOR_PREFIX, ""), CVSS30_VECTOR_PREFIX, "");
            } else {
                vectorValue = vector3[0];
            }
        } else {
            // CVSS 2 uses a fixed label and its vector unchanged.
            cellText = "CVSS 2";
            vectorValue = vulInfos.getVector2();
        }

        createCVSSRow(table, cellText, vectorValue, font, cellWidths);

        // Scores go into row 1, columns 2 to 4. An empty or null map leaves those cells blank.
        if ( MapUtils.isNotEmpty(score) ) {
            vulTableCellSetText("scar_export_vulnerabilities_base", table, score, 2);
            vulTableCellSetText("scar_export_vulnerabilities_exploit", table, score, 3);
            vulTableCellSetText("scar_export_vulnerabilities_impact", table, score, 4);
        }
    }

    /**
     * Returns {vector, label}. The label falls back to "CVSS 3.x" when neither prefix is found,
     * which includes a null vector, since StringUtils.contains returns false on null.
     */
    private String[] vector3Definition(VulnerabilityVertex vulInfos) {
        String cVss3Type = "CVSS 3.x";
        if ( StringUtils.contains(vulInfos.getVector3(), CVSS31_VECTOR_PREFIX) ) {
            cVss3Type = "CVSS 3.1";
        } else if ( StringUtils.contains(vulInfos.getVector3(), CVSS30_VECTOR_PREFIX) ) {
            cVss3Type = "CVSS 3.0";
        }
        return new String[] { vulInfos.getVector3(), cVss3Type };
    }

    private void createCVSSRow(XWPFTable table, String cellText, String vectorValue, String font, int[] cellWidths) {

        // The bottom border of this cell and the top border of the cell below are both removed, so
        // the version label column reads as one block across the two rows.
        poiUtils.createCell(table.getRow(0), 0, cellText, "4AA3DF", String.valueOf(cellWidths[0]), "FFFFFF", true, false, font);
        poiUtils.setTableCellBorderNone(table.getRow(0)
                .getCell(0), "BOTTOM");
        // Header labels are translated, lowercased, then capitalized, so "BASE SCORE" becomes
        // "Base score".
        poiUtils.createCell(
                table.getRow(0), 1, StringUtils.capitalize(fU.t("scar_export_vulnerabilities_vector")
                        .toLowerCase()),
                "E6F7FF", String.valueOf(cellWidths[1]),
                "4AA3DF", false, false, font
        );
        poiUtils.createCell(
                table.getRow(0), 2, StringUtils.capitalize(fU.t("scar_export_vulnerabilities_base")
                        .toLowerCase()),
                "E6F7FF", String.valueOf(cellWidths[2]),
                "4AA3DF", false, true, font
        );
        poiUtils.createCell(
                table.getRow(0), 3, StringUtils.capitalize(fU.t("scar_export_vulnerabilities_exploit")
                        .toLowerCase()),
                "E6F7FF", String.valueOf(cellWidths[3]),
                "4AA3DF", false, true, font
        );
        poiUtils.createCell(
                table.getRow(0), 4, StringUtils.capitalize(fU.t("scar_export_vulnerabilities_impact")
                        .toLowerCase()),
                "E6F7FF", String.valueOf(cellWidths[4]),
                "4AA3DF", false, true, font
        );

        // Blank partner of the version label cell.
        poiUtils.createCell(table.getRow(1), 0, "", "4AA3DF", String.valueOf(cellWidths[0]), "FFFFFF", false, false, font);
        poiUtils.setTableCellBorderNone(table.getRow(1)
                .getCell(0), "TOP");
        poiUtils.createCell(table.getRow(1), 1, vectorValue, "FFFFFF", String.valueOf(cellWidths[1]), "000000", false, false, font);
        // Empty placeholders whose first run vulTableCellSetText later overwrites with the score.
        poiUtils.createCell(table.getRow(1), 2, "", "FFFFFF", String.valueOf(cellWidths[2]), "000000", false, true, font);
        poiUtils.createCell(table.getRow(1), 3, "", "FFFFFF", String.valueOf(cellWidths[3]), "000000", false, true, font);
        poiUtils.createCell(table.getRow(1), 4, "", "FFFFFF", String.valueOf(cellWidths[4]), "000000", false, true, font);
    }

    private void vulTableCellSetText(String messageProperty, XWPFTable table, Map<String, Double> score, int cellNumber) {
        // The translated label is the map key, so a missing translation or a label absent from the
        // map leaves the cell blank. A value such as 7.5 is written as "7.5".
        String cvssScoreAttribute = fU.t(messageProperty);
        if ( StringUtils.isNotEmpty(cvssScoreAttribute) && score.containsKey(cvssScoreAttribute) ) {
            table.getRow(1)
                    .getCell(cellNumber)
                    .getParagraphArray(0)
                    .getRuns()
                    .get(0)
                    .setText(score.get(fU.t(messageProperty))
                            .toString());
        }
    }
}
