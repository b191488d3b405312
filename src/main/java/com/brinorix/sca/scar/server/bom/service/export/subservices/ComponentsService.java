/*
 * Writes one section per exported component into a Word document: a colored title followed by a
 * two-column detail table. Components are kept only when their category is among the configured
 * export categories, ordered by name, and each one fires an export event on the context. The
 * detail table is built in two passes: rows are collected first, some with empty placeholder
 * values whose row indexes are recorded, and once the table exists those cells are filled with
 * link lists or one paragraph per license, vulnerability or description. License colors come from
 * the caller's LicenseDto list, vulnerability colors from Type severities.
 */
package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.dto.LicenseDto;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.TextUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.RowData;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;

public class ComponentsService {

    private final DocxPoiUtils poiUtils;
    private final TextUtils textUtils;
    private final FilesUtils fU;

    private static final int MAX_LINE_LENGTH = 75;

    public ComponentsService(DocxPoiUtils poiUtils, FilesUtils filesUtils, TextUtils textUtils) {
        this.poiUtils = poiUtils;
        this.fU = filesUtils;
        this.textUtils = textUtils;
    }

    public void exportBomComponents(ExporterContext context, List<ComponentView> components, XWPFDocument document, String font,
        List<LicenseDto> licensesRiskAndComponents) {

        // A lambda can only capture effectively final locals, so the AtomicBoolean holds the flag
        // that forEach clears once a component is written.
        AtomicBoolean noneFound = new AtomicBoolean(true);
        // Category matching ignores case, so a component category of "opensource" passes when
        // "OPENSOURCE" is configured; peek notifies once per component that survives the filter.
        components.stream()
            .filter(component -> context.getConfiguration().getExportCategories().stream()
                .anyMatch(component.getCategory()::equalsIgnoreCase))
            .sorted(Comparator.comparing(NamedView::getName))
            .peek(c -> context.notify(BomExporterEvents.exportComponent()))
            .forEach(c -> {
                noneFound.set(false);
                createComponentTitle(document, c.getName(), font);
                createComponentTable(c, document, licensesRiskAndComponents, font);
            });

        // With no matching component, a no-element notice replaces the section.
        if (noneFound.get()) {
            poiUtils.noElementToWrite(document, fU.t("scar_export_components"));
        }
    }

    public void createSelectedCategoriesComponentsMessage(ExporterContext context, XWPFDocument document,
            String font) {
        // Runs only when some categories are left out. Each configured name is upper-cased and
        // resolved through DefaultCategory.valueOf, which throws IllegalArgumentException for a
        // name that matches no constant.
        if (context.getConfiguration().getExportCategories().size() < DefaultCategory.values().length) {
            List<String> categoryNames = new ArrayList<>();
            for (String category : context.getConfiguration().getExportCategories()) {
                categoryNames.add(DefaultCategory.valueOf(category.toUpperCase()).getName());
            }
            // The translated prefix is followed by the display names joined with commas and a
            // closing period.
            String message = fU.t("scar_export_comp_selected_categories") + String.join(", ", categoryNames) + ".";
            poiUtils.createUserMessage(document, message, font);
        }
    }

    public void createComponentTitle(XWPFDocument document, String componentName, String font) {
        // The title is a separate paragraph in font size 15 and color 4AA3DF, placed right before
        // the component's table.
        XWPFParagraph componentPara = document.createParagraph();

        XWPFRun title = componentPara.createRun();
        title.setText(componentName);
        title.setFontSize(15);
        title.setColor("4AA3DF");
        title.setFontFamily(font);
    }

    private void createComponentTable(ComponentView c, XWPFDocument document, List<LicenseDto> licensesRiskAndComponents,
        String font) {

        final int[] cellWidths = new int[] {850, 4150};

        // originsRowNumber stays 0 because the origins row, when present, is always the first row
        // added.
        int originsRowNumber = 0;
        int vulnerabilitiesRowNumber = 0;
        int licensesRowNumber = 0;
        int descriptionRowNumber = 0;

        List<RowData> rowDataList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(c.getReferences())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_origins"), "", cellWidths[0], "4AA3DF", null, false));
        }
        // Unlike the selection message, the category is passed to valueOf without upper-casing, so
        // it must match a DefaultCategory constant exactly.
        if (StringUtils.isNotEmpty(c.getCategory())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_category"),
                    DefaultCategory.valueOf(c.getCategory()).getName(), cellWidths[0], "4AA3DF",
                    null, false));
        }
        // Known obsolescence levels are compared ignoring case, and any other value, including
        // UNKNOWN, falls back to 7F7F7F; the row shows the raw value with that color.
        if (StringUtils.isNotEmpty(c.getUpToDate())) {
            String obsolescenceColor;
            if ("UPTODATE".equalsIgnoreCase(c.getUpToDate()))
                obsolescenceColor = "8DC53E";
            else if ("OUTDATED".equalsIgnoreCase(c.getUpToDate()))
                obsolescenceColor = "BA55D3";
            else if ("LOW".equalsIgnoreCase(c.getUpToDate()))
                obsolescenceColor = "EDDD1F";
            else if ("MEDIUM".equalsIgnoreCase(c.getUpToDate()))
                obsolescenceColor = "FFA500";
            else if ("HIGH".equalsIgnoreCase(c.getUpToDate()))
                obsolescenceColor = "F50F50";
            else // "UNKNOWN"
                obsolescenceColor = "7F7F7F";
            rowDataList.add(
                poiUtils.create2CellsRowData(fU.t("scar_export_components_obsolescence"), c.getUpToDate(),
                    cellWidths[0], "4AA3DF", obsolescenceColor, true));
        }

        if (CollectionUtils.isNotEmpty(c.getVersions())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_versions"),
                String.join(", ", c.getVersions()), cellWidths[0], "4AA3DF", null, false));
        }
        if (StringUtils.isNotEmpty(c.getLatestVersion())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_latest_version"),
                    c.getLatestVersion(), cellWidths[0], "4AA3DF", null, false));
        }

        // The recorded index is the row's position in the list. For example, with origins,
        // category, obsolescence, versions and latest version present, the vulnerabilities row is
        // index 5.
        if (CollectionUtils.isNotEmpty(c.getVulnerabilities())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_vulnerabilities"),
                    "", cellWidths[0], "4AA3DF", null, true));
            vulnerabilitiesRowNumber = rowDataList.size() - 1;
        }
        if (CollectionUtils.isNotEmpty(c.getLicenses())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_licenses"),
                "", cellWidths[0], "4AA3DF", null, true));
            licensesRowNumber = rowDataList.size() - 1;
        }

        if (StringUtils.isNotEmpty(c.getPath())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_path"),
                c.getPath(), cellWidths[0], "4AA3DF", null, false));
        }
        if (StringUtils.isNotEmpty(c.getCopyright())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_copyright"),
                    c.getCopyright(), cellWidths[0], "4AA3DF", null, false));
        }
        if (StringUtils.isNotEmpty(c.getRepository())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_repository"),
                    c.getRepository(), cellWidths[0], "4AA3DF", null, false));
        }

        if (CollectionUtils.isNotEmpty(c.getLanguages())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_languages"),
                    String.join(", ", c.getLanguages()), cellWidths[0], "4AA3DF", null, false));
        }

        if (CollectionUtils.isNotEmpty(c.getTopics())) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_topics"),
                String.join(", ", c.getTopics()), cellWidths[0], "4AA3DF", null, false));
        }

        // The files-count row is always added, so the table is never empty even when every
        // optional field is blank.
        rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_files_count"),
            String.valueOf(c.getCounter().getFiles()), cellWidths[0], "4AA3DF", null, false));

        // A description still containing the %description% placeholder text is left out; the same
        // test below decides whether descriptionRowNumber is filled.
        if (StringUtils.isNotEmpty(c.getDescription())
            && !c.getDescription().contains("%description%")) {
            rowDataList.add(poiUtils.create2CellsRowData(fU.t("scar_export_components_description"),
                "", cellWidths[0], "4AA3DF", null, false));
            descriptionRowNumber = rowDataList.size() - 1;
        }

        XWPFTable table = poiUtils.initNewTable(null, rowDataList, document, font, true);
        // A table grid with the two column widths is added after the table is created.
        CTTblGrid grid = table.getCTTbl().addNewTblGrid();
        grid.addNewGridCol().setW(BigInteger.valueOf(cellWidths[0]));
        grid.addNewGridCol().setW(BigInteger.valueOf(cellWidths[1]));

        if (CollectionUtils.isNotEmpty(c.getReferences())) {
            // References are copied into a new list and written into the origins row.
            poiUtils.setListLinksInTableCell(table, new ArrayList<>(c.getReferences()), originsRowNumber, font);
        }

        if (CollectionUtils.isNotEmpty(c.getLicenses())) {
            LinkedList<LightLicenseView> sortedLicenses = c.getLicenses().stream()
                .sorted(Comparator.comparing(LightLicenseView::getSpdxId))
                .collect(Collectors.toCollection(LinkedList::new));
            // The cell's first paragraph, created for the empty placeholder value, is removed
            // before the per-license paragraphs are appended.
            table.getRow(licensesRowNumber).getCell(1).removeParagraph(0);

            for (LightLicenseView sortedLicense : sortedLicenses) {
                XWPFRun run = poiUtils.createParagraphWithoutSpacing(table, sortedLicense.getSpdxId(),
                    licensesRowNumber, 1, font);

                for (LicenseDto license : licensesRiskAndComponents) {
                    if (license.getLicense().getSpdxId().equals(sortedLicense.getSpdxId())) {
                        run.setColor(license.getLicenseRisk().getColor());
                        run.setBold(true);
                        break;
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(c.getVulnerabilities())) {
            LinkedList <LightVulnerabilityView> sortedVulnerabilities = c.getVulnerabilities().stream()
                .sorted(Comparator.comparing(LightVulnerabilityView::getVulId))
                .collect(Collectors.toCollection(LinkedList::new));
            table.getRow(vulnerabilitiesRowNumber).getCell(1).removeParagraph(0);

            for (LightVulnerabilityView vul : sortedVulnerabilities) {
                XWPFRun run = poiUtils.createParagraphWithoutSpacing(table, vul.getVulId(),
                    vulnerabilitiesRowNumber, 1, font);

                // Severity is compared with equals, so "CRITICAL" gets BA55D3 while a lowercase or
                // unlisted severity stays unstyled. A fresh Type array is built for each
                // vulnerability.
                for(Type level : Type.getVulnerabilitySeverities()) {
                    if (level.getLevelName().equals(vul.getSeverity())) {
                        run.setColor(level.getColor());
                        run.setBold(true);
                        break;
                    }
                }
            }
        }
        // Same condition as when the description row was added, so descriptionRowNumber points at
        // that row here.
        if (StringUtils.isNotEmpty(c.getDescription())
            && !c.getDescription().contains("%description%")) {
            String description = c.getDescription();

            table.getRow(descriptionRowNumber).getCell(1).removeParagraph(0);

            poiUtils.createParagraphWithoutSpacing(table, description, descriptionRowNumber, 1, font);
        }

        // A line break separates this component's table from the next title.
        poiUtils.addLineBreak(document);
    }
}
