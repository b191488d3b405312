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
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

public class LicensesService {

	private final DocxPoiUtils poiUtils;

	private final FilesUtils filesUtils;

	private final TextUtils textUtils;

	private final ComponentsService compService;

	private static final String[] HIGH_RISK_LICENSES_SPDX_ID = { "AGPL-3.0", "EUPL-1.1", "GPL-2.0", "GPL-3.0",
			"LGPL-2.1", "LGPL-3.0" };

	private static final String[] MEDIUM_RISK_LICENSES_SPDX_ID = { "EPL-1.0", "MPL-2.0" };

	private static final String[] LOW_RISK_LICENSES_SPDX_ID = { "Apache-2.0", "BSD-2-Clause", "BSD-3-Clause",
			"BSL-1.0", "MIT", "Unlicense" };

	public LicensesService(DocxPoiUtils poiUtils, ComponentsService compService, FilesUtils filesUtils,
			TextUtils textUtils) {
		this.poiUtils = poiUtils;
		this.compService = compService;
		this.filesUtils = filesUtils;
		this.textUtils = textUtils;
	}

	/**
	 * Writes one heading plus body per license, ordered by title; with no licenses it writes a
	 * single notice instead. font is used for headings and labels, font2 only for the license text
	 * body.
	 */
	public void exportBomLicenses(ExporterContext context, XWPFDocument document, String font, String font2) {
		if (!context.getLicenses().isEmpty()) {
			// Counts licenses already written, and can be changed from inside the lambda; it is
			// used to spot the last license so that no separation line follows it.
			AtomicInteger index = new AtomicInteger();
			context.getLicenses().stream().sorted(Comparator.comparing(LicenseVertex::getTitle))
					.collect(Collectors.toList()).forEach(l -> {
						// Fires one exportLicence event per license, before anything for that
						// license is written.
						context.notify(BomExporterEvents.exportLicence());
						String title = "";

						if (StringUtils.isNotEmpty(l.getSpdxId())) {
							if (StringUtils.isNotEmpty(l.getTitle())) {
								title = l.getTitle() + " (" + l.getSpdxId() + ")";
							} else {
								title = l.getSpdxId();
							}
						} else if (StringUtils.isNotEmpty(l.getTitle())) {
							title = l.getTitle();
						}

						// The sorted list has the same size as the context collection, so with 3
						// licenses the one at index 2 is the last.
						boolean lastLicenseInDoc = index.get() == context.getLicenses().size() - 1;

						compService.createComponentTitle(document, title, font);
						createBomLicensesTableAndText(l, document, font, font2, lastLicenseInDoc);
						index.getAndIncrement();
					});
		} else {
			poiUtils.noElementToWrite(document, filesUtils.t("scar_export_components_licenses"));
		}
	}

	/**
	 * Adds a notice only when fewer categories are selected for export than DefaultCategory
	 * defines; selecting every category adds nothing.
	 */
	public void createSelectedCategoriesMessage(ExporterContext context, XWPFDocument document, String font) {
		if (context.getConfiguration().getExportCategories().size() < DefaultCategory.values().length) {
			poiUtils.createUserMessage(document, filesUtils.t("scar_export_license_selected_categories"), font);
		}
	}

	/**
	 * Writes up to three blocks in order: rules table, license text, then reference URL. Each is
	 * skipped when its source is empty, and the body ends with either a "no information" line or a
	 * separator.
	 */
	private void createBomLicensesTableAndText(LicenseVertex license, XWPFDocument document, String font, String font2,
			boolean lastLicenseInDoc) {
		if (CollectionUtils.isNotEmpty(license.getProperties())) {
			poiUtils.createParagraph(filesUtils.t("scar_export_licenses_rules_book"), document, 12, true, false,
					ParagraphAlignment.LEFT, font, false);
			List<String> allowsList = new ArrayList<>();
			List<String> mustList = new ArrayList<>();
			List<String> notAllowsList = new ArrayList<>();
			List<String> addPropertiesList = new ArrayList<>();

			// Properties are sorted by substring, tested in this order; "CANNOT_" does not contain
			// "CAN_", so it reaches its own branch. A property matching none of the patterns is
			// dropped. Each entry is the translation of "scar_license_property_" plus the
			// lowercased property, so "CAN_MODIFY" looks up "scar_license_property_can_modify".
			for (String property : license.getProperties()) {
				if (property.contains("CAN_")) {
					allowsList.add(filesUtils.t("scar_license_property_" + property.toLowerCase()));
				} else if (property.contains("MUST_")) {
					mustList.add(filesUtils.t("scar_license_property_" + property.toLowerCase()));
				} else if (property.contains("CANNOT_")) {
					notAllowsList.add(filesUtils.t("scar_license_property_" + property.toLowerCase()));
				} else if (property.contains("SUPPORT_") || property.contains("FOR_")) {
					addPropertiesList.add(filesUtils.t("scar_license_property_" + property.toLowerCase()));
				}

			}

			// Label and content column widths; only the label width is passed to each row here.
			int[] cellWidths = { 1200, 3800 };

			// The allows row, when present, is always added first, so its index stays 0. The other
			// indexes are read from the list size right after each add, because rows before them
			// may be missing.
			int allowRowNumber = 0;
			int mustRowNumber = 0;
			int notAllowRowNumber = 0;
			int addPropsRowNumber = 0;

			List<RowData> rowDataList = new ArrayList<>();

			// Each row gets a translated label, a fill colour (green, orange, red or blue) and an
			// empty second cell that is filled after the table exists.
			if (CollectionUtils.isNotEmpty(allowsList)) {
				rowDataList.add(poiUtils.create2CellsRowData(filesUtils.t("scar_export_licenses_allows"), "",
						cellWidths[0], "8DC53E", null, false));
			}

			if (CollectionUtils.isNotEmpty(mustList)) {
				rowDataList.add(poiUtils.create2CellsRowData(filesUtils.t("scar_export_licenses_must"), "", cellWidths[0],
						"FFA500", null, false));
				mustRowNumber = rowDataList.size() - 1;
			}

			if (CollectionUtils.isNotEmpty(notAllowsList)) {
				rowDataList.add(poiUtils.create2CellsRowData(filesUtils.t("scar_export_licenses_not_allow"), "",
						cellWidths[0], "F50F50", null, false));
				notAllowRowNumber = rowDataList.size() - 1;
			}

			if (CollectionUtils.isNotEmpty(addPropertiesList)) {
				rowDataList.add(poiUtils.create2CellsRowData(filesUtils.t("scar_export_licenses_add_properties"), "",
						cellWidths[0], "4AA3DF", null, false));
				addPropsRowNumber = rowDataList.size() - 1;
			}

			// The table is created only if at least one category has entries; when no property
			// matches a pattern, the rules heading is written but no table follows.
			if (!CollectionUtils.isEmpty(allowsList) || !CollectionUtils.isEmpty(mustList)
					|| !CollectionUtils.isEmpty(notAllowsList) || !CollectionUtils.isEmpty(addPropertiesList)) {
				XWPFTable table = poiUtils.initNewTable(null, rowDataList, document, font, false);

				// Content cells are found by the saved indexes; with only must and cannot entries,
				// rows 0 and 1 hold them.
				if (CollectionUtils.isNotEmpty(allowsList)) {
					setParagraphInRulesBookCell(table.getRow(allowRowNumber).getCell(1), allowsList);
				}

				if (CollectionUtils.isNotEmpty(mustList)) {
					setParagraphInRulesBookCell(table.getRow(mustRowNumber).getCell(1), mustList);
				}

				if (CollectionUtils.isNotEmpty(notAllowsList)) {
					setParagraphInRulesBookCell(table.getRow(notAllowRowNumber).getCell(1), notAllowsList);
				}

				if (CollectionUtils.isNotEmpty(addPropertiesList)) {
					setParagraphInRulesBookCell(table.getRow(addPropsRowNumber).getCell(1), addPropertiesList);
				}
			}
		}

		if (StringUtils.isNotEmpty(license.getText())) {
			// Strips the two template placeholders. replaceAll reads them as regexes, but every
			// character in them matches literally.
			String cleanedLicenseText = license.getText().replaceAll("<year> <owner>", "");
			String cleanedLicenseText2 = cleanedLicenseText.replaceAll("<year> <copyright holders>", "");

			// Text that is blank after stripping writes nothing, not even its heading.
			if (!cleanedLicenseText2.trim().isEmpty()) {
				// Two or more whitespace characters in a row, such as a blank line, start a new
				// paragraph; single spaces stay inside a part.
				String[] descriptionTextParts = cleanedLicenseText2.split("\\s\\s+");

				poiUtils.addLineBreak(document);
				poiUtils.createParagraph(filesUtils.t("scar_export_licenses_text"), document, 12, true, false,
						ParagraphAlignment.LEFT, font, false);

				for (String part : descriptionTextParts) {
					XWPFParagraph paraDescriptionText = document.createParagraph();
					paraDescriptionText.setAlignment(ParagraphAlignment.LEFT);
					XWPFRun runDescriptionText = paraDescriptionText.createRun();
					runDescriptionText.setFontSize(9);
					runDescriptionText.setFontFamily(font2);
					// Each part is one 9 pt paragraph in font2 with six leading spaces.
					runDescriptionText.setText("      " + part);

					// Headings and copyright lines are not indented
					if (!textUtils.isStringUpperCase(part.trim()) && !part.contains("Copyright")) {
						paraDescriptionText.setIndentationFirstLine(550);
					}
				}
			}
		}

		// The URL is written as its own visible link text, in blue.
		if (StringUtils.isNotEmpty(license.getUrl())) {
			poiUtils.createParagraph(filesUtils.t("scar_export_license_reference"), document, 12, true, false,
					ParagraphAlignment.LEFT, font, false);
			XWPFParagraph paraRefText = document.createParagraph();
			XWPFHyperlinkRun linkRunRefText = poiUtils.createHyperlinkRun(paraRefText, license.getUrl());
			linkRunRefText.setText(license.getUrl());
			linkRunRefText.setColor("4AA3DF");
		}

		// The fallback line appears only when text, URL and properties are all empty. Otherwise a
		// separator follows unless this is the last license.
		if (StringUtils.isEmpty(license.getText()) && StringUtils.isEmpty(license.getUrl())
				&& license.getProperties().isEmpty()) {
			poiUtils.createParagraph(filesUtils.t("scar_export_licenses_no_infos"), document, 9, false, false,
					ParagraphAlignment.LEFT, font, false);
		} else {
			if (!lastLicenseInDoc) {
				poiUtils.addSeparationLine(document);
			}
		}
	}

	/**
	 * Writes each already-translated entry as its own 10.5 pt paragraph with no spacing before or
	 * after.
	 */
	private void setParagraphInRulesBookCell(XWPFTableCell cell, List<String> propertiesList) {
		// Drop the empty default paragraph of the cell before filling it
		if (CollectionUtils.isNotEmpty(cell.getParagraphs())) {
			cell.removeParagraph(0);
		}

		for (String property : propertiesList) {
			XWPFParagraph para = cell.addParagraph();
			XWPFRun run = para.createRun();
			run.setText(property);
			run.setFontSize(10.5);
			para.setSpacingAfter(0);
			para.setSpacingBefore(0);
		}
	}

	/**
	 * Index 0 is low, 1 medium, 2 high and 3 every other id, including ids found in none of the
	 * lists, so licensesRisks needs at least four entries. Afterwards index 3's component count is
	 * overwritten with the total minus the first three: 10 components with counts 4, 2 and 1 give
	 * 3.
	 */
	public void incrementsLicensesRisksAndComponents(ExporterContext context,
			List<LicenseDto> licensesRiskAndComponents, Type[] licensesRisks) {
		for (ComponentView component : context.getComponents()) {
			for (LightLicenseView license : component.getLicenses()) {
				if (Arrays.asList(LOW_RISK_LICENSES_SPDX_ID).contains(license.getSpdxId())) {
					incrementForLicense(license, 0, licensesRiskAndComponents, licensesRisks);
				} else if (Arrays.asList(MEDIUM_RISK_LICENSES_SPDX_ID).contains(license.getSpdxId())) {
					incrementForLicense(license, 1, licensesRiskAndComponents, licensesRisks);
				} else if (Arrays.asList(HIGH_RISK_LICENSES_SPDX_ID).contains(license.getSpdxId())) {
					incrementForLicense(license, 2, licensesRiskAndComponents, licensesRisks);
				} else {
					incrementForLicense(license, 3, licensesRiskAndComponents, licensesRisks);
				}
			}
		}

		// Components not counted as low, medium or high risk fall into the last category
		licensesRisks[3]
				.setComponentsNumber(context.getComponents().size() - (licensesRisks[0].getComponentsNumber()
						+ licensesRisks[1].getComponentsNumber() + licensesRisks[2].getComponentsNumber()));

		// Orders the list by each LicenseDto's own counter, most-used license first.
		licensesRiskAndComponents.sort(Comparator.comparing(LicenseDto::getComponentNumber).reversed());
	}

	private void incrementForLicense(LightLicenseView license, int index, List<LicenseDto> licensesRiskAndComponents,
			Type[] licensesRisks) {
		for (LicenseDto licenseDto : licensesRiskAndComponents) {
			if (licenseDto.getLicense().getSpdxId().equals(license.getSpdxId())) {
				licenseDto.increment();
				return;
			}
		}

		licensesRiskAndComponents.add(new LicenseDto(license, licensesRisks[index]));
	}
}
