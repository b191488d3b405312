/*
 * Immutable description of one column header: title, width and title alignment are set once in the
 * constructor and only read afterwards.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * Header of one table column: its title, width and the alignment of the title.
 */
public class TableColumn {
    private final String title;
    /**
     * Kept as given, null included; nothing here checks it against the widths of the cells in that
     * column.
     */
    private final BigInteger width;
    private final ParagraphAlignment alignment;

    public TableColumn(String title, BigInteger width, ParagraphAlignment alignment) {
        this.title = title;
        this.width = width;
        this.alignment = alignment;
    }

    public String getTitle() {
        return title;
    }

    public BigInteger getWidth() {
        return width;
    }

    public ParagraphAlignment getAlignment() {
        return alignment;
    }
}
