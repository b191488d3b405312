/*
 * Builds a BOM report as a Word document in memory and returns its bytes. A base template is
 * opened through the files utility, then header, footer, page numbering and first page are set
 * before the chapters are appended in a fixed order by delegating to the sub-services. Each
 * chapter is announced to the context with an event first. KPI and component chapters depend on
 * configuration flags, while vulnerabilities and licenses are always written. A license list
 * filled during the KPI step is later handed to the components step.
 */
package com.brinorix.sca.scar.server.bom.service.export;

import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.dto.LicenseDto;
import com.brinorix.sca.scar.server.bom.service.export.model.Type;
import com.brinorix.sca.scar.server.bom.service.export.subservices.BomInfosService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.ComponentsService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.FirstPageService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.KpisService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.LicensesService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.TocService;
import com.brinorix.sca.scar.server.bom.service.export.subservices.VulnerabilitiesService;
import com.brinorix.sca.scar.server.bom.service.export.utils.DateUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class DocxBomExportService implements ExportSteps {
  /**
   * Main font, passed to every header, footer, chapter and sub-service call.
   */
  private static final String FONT = "Calibri";
  /**
   * Second font, used only by the licenses export alongside the main font.
   */
  private static final String FONT2 = "Courier New";
  private final DocxPoiUtils poiUtils;
  /**
   * Loads the base template and resolves translation keys through t(key); every visible label in
   * the export comes from it.
   */
  private final FilesUtils fU;
  private final TocService tocService;
  private final ComponentsService compService;
  private final BomInfosService bomInfosService;
  private final KpisService kpisService;
  private final VulnerabilitiesService vulService;
  private final LicensesService licensesService;
  private final FirstPageService firstPageService;

  public DocxBomExportService(
      final DocxPoiUtils poiUtils,
      TocService tocService,
      ComponentsService compService,
      BomInfosService bomInfosService,
      KpisService kpisService,
      VulnerabilitiesService vulService,
      LicensesService licensesServIce,
      FilesUtils filesUtils,
      FirstPageService firstPageService) {
    this.poiUtils = poiUtils;
    this.tocService = tocService;
    this.compService = compService;
    this.bomInfosService = bomInfosService;
    this.vulService = vulService;
    this.kpisService = kpisService;
    this.licensesService = licensesServIce;
    this.firstPageService = firstPageService;
    this.fU = filesUtils;
  }

  /**
   * Builds the whole document in one pass; on success the returned array holds the complete file,
   * since writing happens before the resources close.
   */
  public byte[] startExport(final ExporterContext context) {
    // Stays empty unless the KPI step fills it, yet it is always passed to the components export,
    // so components see an empty list when KPIs are off.
    final List<LicenseDto> licensesRiskAndComponents = new ArrayList<>();
    // Shared by the license counting step and the license-risk KPI chart, so both work on the same
    // array.
    final Type[] licensesRisks = Type.getNewLicensesRisks();
    // Resources close in reverse order (document, template stream, byte stream) after toByteArray
    // has already copied the bytes.
    try (
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      FileInputStream fis = fU.loadDocxBaseFile();
      XWPFDocument document = poiUtils.createWordDoc(fis)) {

      String author = "";
      // Each header line is a translated label and a value joined by " : ", so a label "Product"
      // with product "Shop" gives "Product : Shop".
      poiUtils.createHeader(
          document,
          String.join(" : ", fU.t("scar_export_bom_infos_product"), context.getConfiguration().getProduct()),
          String.join(" : ", fU.t("scar_export_bom_infos_project"), context.getConfiguration().getProject()),
          String.join(" : ", fU.t("scar_export_bom_infos_bom_version"), context.getConfiguration().getVersion()),
          String.join(" : ", fU.t("scar_export_header_author"), author),
          fU.t("scar_export_header_export_title"),
          String.join(" : ", fU.t("scar_export_header_export_date"), DateUtils.formatDateWithPattern(new Date())),
          FONT
      );

      poiUtils.createFooter(
          document,
          "cast_icon.png",
          fU.t("scar_export_footer_copyright"),
          FONT
      );

      // Page numbering starts at 1 for the whole document.
      tocService.setPageNumberStart(document, BigInteger.valueOf(1));

      firstPageService.createFirstPage(context, document, FONT);

      // The event is sent before the chapter is built, so listeners see progress as each section
      // starts.
      context.notify(BomExporterEvents.exportBomInfos());
      poiUtils.createChapter(document, fU.t("scar_export_bom_infos"), true, FONT);
      bomInfosService.createBomInfosTable(context, document, FONT);
      bomInfosService.createSelectedCategoriesMessage(context, document, FONT);
      bomInfosService.exportBomInfosCountsChart(context, document, FONT);

      // Both KPI chapters (components and files) are under this one flag.
      if (context.getConfiguration().isExportKpis()) {
        context.notify(BomExporterEvents.exportDocxKPIs());

        // Must run before the KPI charts and before the components export, because both read what
        // it accumulates.
        licensesService.incrementsLicensesRisksAndComponents(
                context,
                licensesRiskAndComponents,
                licensesRisks);

        poiUtils.createChapter(document, fU.t("scar_export_components_kpis"), true, FONT);
        kpisService.createSelectedCategoriesMessage(document, context, FONT);
        kpisService.exportBomComponentByLicenseRisk(document, context, FONT, licensesRisks);
        kpisService.exportBomComponentByLicenses(document, context, FONT, licensesRiskAndComponents);
        kpisService.exportBomComponentByCategory(document, context, FONT);
        kpisService.exportBomComponentByCompliance(document, context, FONT);
        kpisService.exportBomComponentByObsolescence(document, context, FONT);
        kpisService.exportBomComponentByVulnerabilities(document, context, FONT);
        kpisService.exportBomComponentTop10Languages(document, context, FONT);
        kpisService.exportBomComponentTop10Topics(document, context, FONT);

        // The files KPI chapter repeats the selected-categories message so it reads on its own.
        poiUtils.createChapter(document, fU.t("scar_export_files_kpis"), true, FONT);
        kpisService.createSelectedCategoriesMessage(document, context, FONT);
        kpisService.exportBomFilesBySource(document, context, FONT);
        kpisService.exportBomFilesTop10Extensions(document, context, FONT);
      }

      if (context.getConfiguration().isExportComponents()) {
        // The event carries the component count so progress can be sized.
        context.notify(BomExporterEvents.exportDocxComponents(context.getComponents().size()));
        poiUtils.createChapter(document, fU.t("scar_export_comp_details"), true, FONT);
        compService.createSelectedCategoriesComponentsMessage(context, document, FONT);
        // Receives the license list filled in the KPI step; its content depends on whether that
        // step ran.
        compService.exportBomComponents(context, context.getComponents(), document, FONT, licensesRiskAndComponents);
      }

      context.notify(BomExporterEvents.exportVulnerabilities(context.getVulnerabilities().size()));
      poiUtils.createChapter(document, fU.t("scar_export_components_vulnerabilities"), true, FONT);
      vulService.createSelectedCategoriesMessage(document, context, FONT);
      vulService.exportBomVulnerabilities(document, context, FONT);

      context.notify(BomExporterEvents.exportLicences(context.getLicenses().size()));
      poiUtils.createChapter(document, fU.t("scar_export_components_licenses"), true, FONT);
      licensesService.createSelectedCategoriesMessage(context, document, FONT);
      licensesService.exportBomLicenses(context, document, FONT, FONT2);

      // Last event before serialisation, which can take noticeable time for large documents.
      context.notify(BomExporterEvents.exportDocxWriting());
      document.write(bs);

      return bs.toByteArray();
    } catch (Throwable t) {
      // Any failure, checked exceptions and errors included, is rethrown unchecked with the cause
      // attached, so callers need no checked handling.
      throw new RuntimeException("Failed to write Export BOM", t);
    }
  }

}
