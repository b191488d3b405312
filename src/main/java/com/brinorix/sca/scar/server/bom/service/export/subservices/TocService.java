package com.brinorix.sca.scar.server.bom.service.export.subservices;

import com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx.DocxPoiUtils;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

public class TocService {

    private final DocxPoiUtils poiUtils;

    public TocService(DocxPoiUtils poiUtils) {
        this.poiUtils = poiUtils;
    }

    /**
     * Sets the number of the first page of the document section (w:pgNumType/@w:start), which the
     * PAGE field of the footer counts from.
     */
    public void setPageNumberStart(XWPFDocument document, BigInteger start) {
        // Existing section properties and page numbering are reused, so page size and margins from
        // the base document stay. Only w:start changes.
        CTBody body = document.getDocument().getBody();
        CTSectPr sectPr = body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();
        CTPageNumber pageNumber = sectPr.isSetPgNumType() ? sectPr.getPgNumType() : sectPr.addNewPgNumType();
        pageNumber.setStart(start);
    }
}
