/*
 * Immutable holder for the content and look of one table cell: all six values are fixed at
 * construction and read back through getters, with no defaults, copying or checks applied here.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * Content and look of one table cell; a cell color gives white text, otherwise the text color (or
 * black) is used.
 */
public class CellData {
    private final String cellText;
    /**
     * Stored as given, null included; no range or unit is enforced by this class.
     */
    private final BigInteger cellWidth;
    private final String cellColor;
    private final String textColor;
    private final boolean bold;
    /**
     * Any of the reference values, this one included, may be null, and callers reading them get
     * that null back unchanged.
     */
    private final ParagraphAlignment cellAlignment;

    public CellData(String cellText, BigInteger cellWidth, String cellColor, String textColor, boolean bold, ParagraphAlignment cellAlignment) {
        this.cellText = cellText;
        this.cellWidth = cellWidth;
        this.cellColor = cellColor;
        this.textColor = textColor;
        this.bold = bold;
        this.cellAlignment = cellAlignment;
    }

    public String getCellText() {
        return cellText;
    }

    public BigInteger getCellWidth() {
        return cellWidth;
    }

    public String getCellColor() {
        return cellColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public boolean isBold() {
        return bold;
    }

    public ParagraphAlignment getCellAlignment() {
        return cellAlignment;
    }
}
