/*
 * Builds a cover page: spacing, a centered heading line, the product name, more spacing, then a
 * small centered line of text.
 */
package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.bom.handler.ExporterContext;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class FirstPageService {

    private final DocxPoiUtils poiUtils;
    private final FilesUtils fU;

    public FirstPageService(DocxPoiUtils poiUtils, FilesUtils filesUtils) {
        this.poiUtils = poiUtils;
        this.fU = filesUtils;
    }

    public void createFirstPage(ExporterContext context, XWPFDocument document, String font) {

        // Fifteen empty lines push the heading down the page and eighteen more push the closing
        // text lower; changing either count shifts the layout.
        poiUtils.addLineBreaks(document, 15);
        poiUtils.createParagraph(fU.t("scar_export_first_page_text"), document, 16, false, false,
                ParagraphAlignment.CENTER, font, false);
        // The product name uses the same size 16 as the heading but with the first boolean flag
        // set; the closing text at size 8 sets the second flag instead.
        poiUtils.createParagraph(context.getConfiguration().getProduct(), document, 16, true,
                false, ParagraphAlignment.CENTER, font, false);
        poiUtils.addLineBreaks(document, 18);
        poiUtils.createParagraph(fU.t("scar_export_first_page_text_2"), document, 8, false, true,
                ParagraphAlignment.CENTER, font, false);

    }
}
