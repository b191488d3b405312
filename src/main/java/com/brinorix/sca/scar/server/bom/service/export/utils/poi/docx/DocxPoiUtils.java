/*
 * Builds parts of a Word report with Apache POI: styled tables from row and cell data, a header
 * and footer laid out as tables, spacing and break paragraphs, chapter titles, hyperlink lists in
 * table cells, and bar and doughnut charts. Each public method takes the caller's XWPFDocument (or
 * a table or cell in it) and appends to the end of the body, so the order of calls sets the page
 * layout. The only shared state is the three helpers given to the constructor and one static false
 * flag used by every chart. Colors are six-digit hex strings; the recurring blue "4AA3DF" marks
 * table headers, chapter titles, links and user messages.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx;

import com.brinorix.sca.scar.server.bom.service.export.utils.ArrayUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.ColorUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.FilesUtils;
import com.brinorix.sca.scar.server.bom.service.export.utils.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickMark;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

public class DocxPoiUtils {

    /**
     * Word-length limit: in createParagraphWithoutSpacing only words longer than this are broken
     * up, and in setListLinksInTableCell a longer link text is cut to its first 70 characters plus
     * "...".
     */
    private static final int MAX_LINE_LENGTH = 70;
    private final TextUtils textUtils;
    private final ArrayUtils arrayUtils;
    private final FilesUtils filesUtils;

    /**
     * Helpers are stored as given with no null check; textUtils shortens and breaks text,
     * arrayUtils prepares chart values and filesUtils supplies the footer icon stream.
     */
    public DocxPoiUtils(TextUtils textUtils, ArrayUtils arrayUtils, FilesUtils filesUtils) {
        this.textUtils = textUtils;
        this.arrayUtils = arrayUtils;
        this.filesUtils = filesUtils;
    }

    // Method to init a new table given the info passed in parameters
    public XWPFTable initNewTable(List<TableColumn> tableColumns, List<RowData> rowDataList, XWPFDocument document, String font, boolean pctWidthValue) {
        // One row per RowData, plus one header row when columns are given, e.g. 3 data rows with
        // columns gives 4 table rows. The column count comes from the first RowData, so
        // rowDataList must be non-empty and every row should have as many cells as the first.
        int rowsCount = rowDataList.size();
        if (tableColumns != null) {
            rowsCount++;
        }

        // Init a table by creating the required number of rows and columns
        XWPFTable table = document.createTable(rowsCount, rowDataList.get(0).getCellDatas().size());

        // Header cells fill row 0; there must be no more TableColumn entries than cells in the
        // first RowData.
        if (tableColumns != null) {
            // Sets the table columns headers and their style
            int index = 0;
            for (TableColumn column : tableColumns) {
                XWPFTableCell cell = table.getRow(0).getCell(index);
                cell.setText(column.getTitle());
                cell.setWidth(String.valueOf(column.getWidth()));
                cell.setWidthType(TableWidthType.DXA);
                // Only the first header cell has word wrapping turned off; every other header cell
                // wraps.
                cell.getParagraphArray(0).setWordWrapped(!(index == 0));
                cell.getParagraphArray(0).setSpacingAfter(0);
                cell.getParagraphArray(0).setAlignment(column.getAlignment());

                // cell.setText above puts the title in a run of the first paragraph, so index 0
                // finds that run for styling.
                XWPFRun run = cell.getParagraphArray(0).getRuns().get(0);
                run.setFontFamily(font);
                run.setColor("FFFFFF");
                run.setBold(true);
                // Header cells always get the blue background with bold white text, whatever the
                // data cells use.
                cell.setColor("4AA3DF");

                index++;
            }
        }

        // Set the table rows
        addRows(table, rowDataList, tableColumns, font, pctWidthValue);

        // Configure the base table
        configBaseTable(table);
        return table;
    }

    // Method that adds rows to the table
    private void addRows(XWPFTable table, List<RowData> rowDataList, List<TableColumn> tableColumns, String font, boolean pctWidthValue) {
        // Sets the table rows contents and their style
        int rowIndex = 0;
        // With a header row present, data starts at row 1 so row 0 keeps the titles.
        if (tableColumns != null) {
            rowIndex = 1;
        }
        for (RowData data : rowDataList) {
            int cellIndex = 0;

            for (int i = 0; i < data.getCellDatas().size(); i++) {
                CellData cellData = data.getCellDatas().get(i);
                XWPFTableCell cell = table.getRow(rowIndex).getCell(cellIndex);

                if (pctWidthValue) {
                    // Cell widths are in fiftieths of a percent (5000 is the full width) and are
                    // turned into a percent string with integer division, e.g. 1500 gives
                    // 1500*100/5000 = 30, so "30%", and 1234 gives "24%".
                    cell.setWidth((cellData.getCellWidth().intValue() * 100) / 5000 + "%");
                    cell.setWidthType(TableWidthType.PCT);
                    if (cell.getParagraphArray(0) != null) {
                        cell.getParagraphArray(0).setWordWrapped(false);
                    }
                } else {
                    // In DXA mode the same number is written as the width in twentieths of a
                    // point, and the paragraph wraps.
                    cell.setWidth(String.valueOf(cellData.getCellWidth()));
                    cell.setWidthType(TableWidthType.DXA);
                    if (cell.getParagraphArray(0) != null) {
                        cell.getParagraphArray(0).setWordWrapped(true);
                    }
                }
                // setText adds the text in a run of the first paragraph, which the style lines
                // below then read as run 0.
                cell.setText(cellData.getCellText());
                cell.getParagraphArray(0).setSpacingAfter(0);
                cell.getParagraphArray(0).setAlignment(cellData.getCellAlignment());

                XWPFRun run = cell.getParagraphArray(0).getRuns().get(0);
                run.setFontFamily(font);
                run.setBold(cellData.isBold());

                // Set the cell background color and text color depending on the cell data colors
                if (StringUtils.isNotEmpty(cellData.getCellColor())) {
                    cell.setColor(cellData.getCellColor());
                    run.setColor("FFFFFF");
                } else {
                    cell.setColor("FFFFFF");
                    if (StringUtils.isNotEmpty(cellData.getTextColor())) {
                        run.setColor(cellData.getTextColor());
                    } else {
                        run.setColor("000000");
                    }
                }

                cellIndex++;
            }
            rowIndex++;
        }
    }

    // Method to create RowData with 2 cells
    public RowData create2CellsRowData(String rowTitle, String value, int firstCellWidth, String firstCellColor, String cell2TextColor, boolean cell2TextBold) {
        // The two widths always add up to 5000, the full width in fiftieths of a percent, e.g.
        // firstCellWidth 1500 gives 3500, so 30% and 70% when addRows uses percent widths. The
        // first cell is a bold colored title; the second has no background, so addRows paints it
        // white and uses cell2TextColor.
        List<CellData> cellDataList = new ArrayList<>();
        cellDataList.add(new CellData(rowTitle, BigInteger.valueOf(firstCellWidth), firstCellColor, null, true, ParagraphAlignment.LEFT));
        cellDataList.add(new CellData(value, BigInteger.valueOf(5000 - firstCellWidth), null, cell2TextColor, cell2TextBold, ParagraphAlignment.LEFT));

        return new RowData(cellDataList);
    }

    /**
     * All breaks go into one 10-point run of a single new paragraph; a number of zero or less
     * still adds the empty paragraph.
     */
    public void addLineBreaks(XWPFDocument document, int number) {
        XWPFParagraph lineBreak = document.createParagraph();
        final XWPFRun lineBreakRun = lineBreak.createRun();
        lineBreakRun.setFontSize(10);
        for (int i = 0; i < number; i++) {
            lineBreakRun.addBreak(BreakType.TEXT_WRAPPING);
        }
    }

    /**
     * The text is split on single spaces; a word over 70 characters is handed to textUtils to be
     * broken up, and each other word is added after a space that the final trim removes at the
     * start. Null text throws at the split.
     */
    public XWPFRun createParagraphWithoutSpacing(XWPFTable table, String text, int rowNumber, int cellNumber, String font) {
        StringBuilder cutText = new StringBuilder();
        String[] textElements = text.split(" "); // split the incoming string by words so only overlong words get cut
        for (String element : textElements) {
            if (element.length() > MAX_LINE_LENGTH) {
                cutText.append(textUtils.splitByLengthAndConcatWithSpaces(element, MAX_LINE_LENGTH));
            } else {
                cutText.append(" ").append(element);
            }
        }

        XWPFTableCell cell = table.getRow(rowNumber).getCell(cellNumber);

        final XWPFParagraph para;
        // A cell holding exactly one paragraph reuses it, adding a run if it has none; with zero
        // or several paragraphs a new paragraph is appended, so the text always lands in run 0 of
        // the chosen paragraph.
        if (cell.getParagraphs().size() == 1) {
            para = cell.getParagraphArray(0);
            if (para.getRuns().isEmpty()) {
                para.createRun();
            }
        } else {
            para = cell.addParagraph();
            para.createRun();
        }
        XWPFRun run = para.getRuns().get(0);
        run.setText(cutText.toString().trim());
        run.setFontFamily(font);
        run.setFontSize(11);
        // Before and after spacing are both zeroed so the cell is no taller than its text.
        para.setSpacingAfter(0);
        para.setSpacingBefore(0);

        return run;
    }

    /**
     * The height uses automatic line spacing, counted in 240ths of a line, so 120 adds an empty
     * paragraph half a line tall.
     */
    public void setTablesJunction(XWPFDocument document, int spaceHeight) {
        setASpacingLine(document, spaceHeight);
    }

    public void addLineBreak(XWPFDocument document) {
        // 240 in automatic line-spacing units is exactly one single line.
        setASpacingLine(document, 240);
    }

    private void setASpacingLine(XWPFDocument document, int height) {
        XWPFParagraph spacingPara = document.createParagraph();
        setSingleLineSpacing(spacingPara, height);
    }

    /**
     * Existing paragraph properties and spacing elements are reused rather than added again, so
     * calling this twice on one paragraph keeps one spacing element. Before and after spacing are
     * forced to zero so only the line height sets the gap.
     */
    private void setSingleLineSpacing(XWPFParagraph para, int height) {
        CTPPr ppr = para.getCTP().getPPr();
        if (ppr == null) {
            ppr = para.getCTP().addNewPPr();
        }
        CTSpacing spacing =
                ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
        spacing.setAfter(BigInteger.valueOf(0));
        spacing.setBefore(BigInteger.valueOf(0));
        spacing.setLineRule(STLineSpacingRule.AUTO);
        spacing.setLine(BigInteger.valueOf(height));
    }

    public void noElementToWrite(XWPFDocument document, String elementName) {
        XWPFParagraph message = document.createParagraph();
        // The name is lowercased, e.g. "Licenses" gives "No licenses found"; a null name throws.
        message.createRun().setText("No " + elementName.toLowerCase() + " found");
        message.setAlignment(ParagraphAlignment.CENTER);
    }

    public void pageBreak(XWPFDocument document) {
        XWPFParagraph paragraph = document.createParagraph();
        // Zero spacing around the break paragraph keeps it from adding blank space at the bottom
        // of the page before the break.
        paragraph.setSpacingBefore(0);
        paragraph.setSpacingAfter(0);
        paragraph.createRun().addBreak(BreakType.PAGE);
    }


    /* ==================
    =====================
        Table methods
    =====================
    =================== */

    public void createCell(XWPFTableRow row, int cellNumber, String cellText, String cellColor, String cellWidth, String textColor, boolean bold, boolean centerValue, String font) {
        // The cell's first paragraph is reused, or one is added if it has none. A new run is
        // always created, so a second call on the same cell appends text next to the first.
        XWPFTableCell cell = row.getCell(cellNumber);
        XWPFParagraph para;

        if (cell.getParagraphArray(0) != null) {
            para = cell.getParagraphArray(0);
        } else {
            para = cell.addParagraph();
        }


        XWPFRun run = para.createRun();
        para.setWordWrapped(false);
        run.setText(cellText);
        run.setColor(textColor);

        if (bold) {
            run.setBold(true);
        } else {
            run.setFontFamily(font);
        }

        cell.setColor(cellColor);
        cell.getParagraphArray(0).setSpacingAfter(0);
        // cellWidth is a plain number as a string and becomes a percent, e.g. "25" gives "25%".
        cell.setWidth(cellWidth + "%");

        if (centerValue) {
            cell.getParagraphArray(0).setAlignment(ParagraphAlignment.CENTER);
        }
    }

    public void setParagraphColor(XWPFParagraph paragraph) {
        // Paragraph properties are created if absent, and any earlier shading is removed before a
        // new one is added, so the paragraph ends with a single shading element filled blue.
        if (paragraph.getCTP().getPPr() == null) {
            paragraph.getCTP().addNewPPr();
        }
        if (paragraph.getCTP().getPPr().getShd() != null) {
            paragraph.getCTP().getPPr().unsetShd();
        }
        paragraph.getCTP().getPPr().addNewShd();
        paragraph.getCTP().getPPr().getShd().setVal(STShd.CLEAR);
        paragraph.getCTP().getPPr().getShd().setColor("auto");
        paragraph.getCTP().getPPr().getShd().setFill("4AA3DF");
    }

    public void setTransparentTableBorder(XWPFTable table) {
        // All four outer borders and both inside borders are removed, so the table shows no lines.
        table.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, null);
        table.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, null);
        table.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, null);
        table.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, null);
        table.removeInsideHBorder();
        table.removeInsideVBorder();
    }

    /**
     * Only the exact upper-case strings "TOP", "BOTTOM", "LEFT" and "RIGHT" select a side. Any
     * other value, or null, still creates the empty cell-property and border elements but changes
     * no border. The selected side is set to NIL, so no line is drawn there.
     */
    public void setTableCellBorderNone(XWPFTableCell cell, String border) {
        CTTc tc = cell.getCTTc();
        CTTcPr tcPr = tc.getTcPr();
        if (tcPr == null) {
            tcPr = tc.addNewTcPr();
        }
        CTTcBorders tcBorders = tcPr.getTcBorders();
        if (tcBorders == null) {
            tcBorders = tcPr.addNewTcBorders();
        }
        if ("TOP".equals(border)) {
            CTBorder top = tcBorders.getTop();
            if (top == null) {
                top = tcBorders.addNewTop();
            }
            // Set the border style to NONE
            top.setVal(STBorder.NIL);
        } else if ("BOTTOM".equals(border)) {
            CTBorder bottom = tcBorders.getBottom();
            if (bottom == null) {
                bottom = tcBorders.addNewBottom();
            }
            bottom.setVal(STBorder.NIL);
        } else if ("LEFT".equals(border)) {
            CTBorder left = tcBorders.getLeft();
            if (left == null) {
                left = tcBorders.addNewLeft();
            }
            left.setVal(STBorder.NIL);
        } else if ("RIGHT".equals(border)) {
            CTBorder right = tcBorders.getRight();
            if (right == null) {
                right = tcBorders.addNewRight();
            }
            right.setVal(STBorder.NIL);
        }
    }

    /* ==================
   =====================
     Header and footer
   =====================
   =================== */
    public void createHeader(XWPFDocument document, String product, String project, String version, String author, String exportTitle, String exportDate, String font) {
        // The header is a 2 by 3 table: author, export title and date on the first row, product,
        // project and version on the second. Only the author, product, project and version pass
        // through textUtils.limitedHeaderText; the title and date are written as given.
        XWPFHeader head = document.createHeader(HeaderFooterType.DEFAULT);
        XWPFTable headTable = head.createTable(2, 3);
        head.insertTable(0, headTable);
        configBaseTable(headTable);
        setTableAlign(headTable, ParagraphAlignment.CENTER);

        // An empty paragraph is added to the header after the table.
        head.createParagraph();

        headTable.getRow(0).getCell(0).setText(textUtils.limitedHeaderText(author, font));
        headTable.getRow(0).getCell(1).setText(exportTitle);
        headTable.getRow(0).getCell(2).setText(exportDate);

        headTable.getRow(1).getCell(0).setText(textUtils.limitedHeaderText(product, font));
        headTable.getRow(1).getCell(1).setText(textUtils.limitedHeaderText(project, font));
        headTable.getRow(1).getCell(2).setText(textUtils.limitedHeaderText(version, font));

        // Every header cell is white, a third of the width, and centered both ways with no space
        // after. run 0 exists in each cell because setText above created it.
        headTable.getRows().forEach(row -> {
            row.setHeight(30);
            row.getTableCells().forEach(tc -> {
                tc.setColor("FFFFFF");
                tc.setWidth("33%");
                (tc.getParagraphArray(0).getRuns().get(0)).setFontFamily(font);
                tc.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                tc.getParagraphArray(0).setVerticalAlignment(TextAlignment.AUTO);
                tc.getParagraphArray(0).setAlignment(ParagraphAlignment.CENTER);
                tc.getParagraphArray(0).setSpacingAfter(0);
            });
        });

        (headTable.getRow(0).getCell(1).getParagraphArray(0).getRuns().get(0)).setBold(true);
        (headTable.getRow(0).getCell(1).getParagraphArray(0).getRuns().get(0)).setFontFamily(font + " Bold");
        // One gridCol is added per column so the table grid lists all three columns.
        if (headTable.getCTTbl().getTblGrid() == null) {
            headTable.getCTTbl().addNewTblGrid();
        }
        for (int i = 0; i < 3; i++) {
            headTable.getCTTbl().getTblGrid().addNewGridCol();
        }
    }

    public void setTableAlign(XWPFTable table, ParagraphAlignment align) {
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        // An existing table justification element is reused, otherwise one is added; the table
        // properties must already exist.
        CTJcTable jc = (tblPr.isSetJc() ? tblPr.getJc() : tblPr.addNewJc());
        // The schema value is looked up by the numeric value of the ParagraphAlignment constant.
        STJcTable.Enum en = STJcTable.Enum.forInt(align.getValue());
        jc.setVal(en);
    }

    public void createFooter(XWPFDocument document, String castIconFileName, String footerCopyright, String font) throws IOException, InvalidFormatException {
        XWPFFooter foot = document.createFooter(HeaderFooterType.DEFAULT);
        final int cellNumber = 3;
        XWPFTable footTable = foot.createTable(1, cellNumber);
        if (footTable.getCTTbl().getTblGrid() == null) {
            footTable.getCTTbl().addNewTblGrid();
        }
        for (int i = 0; i < cellNumber; i++) {
            footTable.getCTTbl().getTblGrid().addNewGridCol();
        }

        configBaseTable(footTable);
        setTransparentTableBorder(footTable);

        // Setting empty text still creates run 0 in the first cell, which the font loop below
        // needs; the picture then goes in a second run.
        footTable.getRow(0).getCell(0).setText("");
        footTable.getRow(0).getCell(0).getParagraphArray(0).setAlignment(ParagraphAlignment.LEFT);

        FileInputStream fis = filesUtils.loadCastIcon();
        XWPFRun run = footTable.getRow(0).getCell(0).getParagraphArray(0).createRun();
        // The icon is embedded as PNG at 80 by 18 points, converted to EMU.
        run.addPicture(fis, Document.PICTURE_TYPE_PNG, castIconFileName, Units.toEMU(80), Units.toEMU(18));

        footTable.getRow(0).getCell(1).setText(footerCopyright);
        footTable.getRow(0).getCell(1).getParagraphArray(0).setAlignment(ParagraphAlignment.CENTER);

        footTable.getRow(0).getCell(2).setText("Page  ");
        footTable.getRow(0).getCell(2).getParagraphArray(0).setAlignment(ParagraphAlignment.RIGHT);
        footTable.getRow(0).getCell(2).getParagraphArray(0).createRun();
        // PAGE and NUMPAGES are simple fields that Word fills with the current page number and the
        // page count when it shows the document.
        CTSimpleField ctSimpleField = footTable.getRow(0).getCell(2).getParagraphArray(0).getCTP().addNewFldSimple();
        ctSimpleField.setInstr("PAGE");
        ctSimpleField.setInstr(ctSimpleField.getInstr().replaceAll("^0", ""));
        footTable.getRow(0).getCell(2).getParagraphArray(0).createRun().setText("  of  ");
        footTable.getRow(0).getCell(2).getParagraphArray(0).createRun();
        CTSimpleField ctSimpleField3 = footTable.getRow(0).getCell(2).getParagraphArray(0).getCTP().addNewFldSimple();
        ctSimpleField3.setInstr("NUMPAGES");
        ctSimpleField3.setInstr(ctSimpleField3.getInstr().replaceAll("^0", ""));

        footTable.getRows().forEach(row -> {
            row.setHeight(30);
            row.getTableCells().forEach(tc -> {
                (tc.getParagraphArray(0).getRuns().get(0)).setFontFamily(font);
                tc.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                tc.getParagraphArray(0).setVerticalAlignment(TextAlignment.AUTO);
                tc.getParagraphArray(0).setSpacingAfter(0);
            });
        });

        footTable.getRow(0).getCell(0).setWidth("33%");
        footTable.getRow(0).getCell(1).setWidth("33%");
        footTable.getRow(0).getCell(2).setWidth("33%");
    }

    /**
     * The caller fills the rows x cells table; it gets the same full-width, centered, zero-margin
     * setup as other tables.
     */
    public XWPFTable initTable(XWPFDocument document, int rows, int cells) {
        XWPFTable table = document.createTable(rows, cells);
        configBaseTable(table);

        return table;
    }

    private void configBaseTable(XWPFTable table) {
        // Zero margins, 100% width and center alignment are the shared base for body, header and
        // footer tables.
        table.setCellMargins(0, 0, 0, 0);
        table.setWidth("100%");
        table.setTableAlignment(TableRowAlign.CENTER);
    }


    /* ==================
    =====================
           Charts
    =====================
    =================== */

    public void createBarChart(XWPFDocument document, String chartTitle, String[] categoriesList, Double[] values, boolean logarithmicScale, String logarithmicMessage, String[] colors, BarDirection barDirection, int height, boolean categoriesLabelsRotation, boolean upValues, boolean pageBreak, String font) {
        // The optional page break and the 7-point italic note come before the chart, so they
        // appear above it.
        if (pageBreak) {
            pageBreak(document);
        }

        if (logarithmicScale) {
            createParagraph(logarithmicMessage, document, 7, false, true, ParagraphAlignment.LEFT, font, false);
        }

        XWPFChart chart = initChart(document, chartTitle, height);
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        // The category axis is switched to text format "@" only when it already has a number
        // format.
        if (bottomAxis.hasNumberFormat()) {
            bottomAxis.setNumberFormat("@");
        }
        bottomAxis.setMajorTickMark(AxisTickMark.NONE);
        chart.setTitleOverlay(false);

        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        leftAxis.setCrosses(AxisCrosses.MIN);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

        // With a logarithmic scale the value axis uses base 2, so each gridline step doubles the
        // value.
        if (logarithmicScale) {
            leftAxis.setLogBase(2);
        }

        XDDFDataSource<String> categories = XDDFDataSourcesFactory.fromArray(categoriesList);

        // The values pass through arrayUtils.cloneArrayAndUp1Values with the upValues flag before
        // they are plotted.
        Double[] clonedValues = arrayUtils.cloneArrayAndUp1Values(values, upValues);

        XDDFNumericalDataSource<Double> numeric = XDDFDataSourcesFactory.fromArray(clonedValues);

        XDDFChartData data = createChartData(chart, bottomAxis, leftAxis);

        XDDFChartData.Series series = data.addSeries(categories, numeric);
        series.setTitle("series1", null);
        chart.plot(data);

        // The cast holds because createChartData always builds BAR chart data.
        XDDFBarChartData barData = (XDDFBarChartData) data;
        barData.setBarDirection(barDirection);

        // With colors, point p of the first series gets a data point with index p and a solid fill
        // of colors[p]. colors must have at least as many entries as there are categories.
        // getDPtArray(p) finds the point just added because the fresh chart starts with no data
        // points.
        if (colors != null) {
            int pointCount = series.getCategoryData().getPointCount();
            for (int p = 0; p < pointCount; p++) {
                CTBarSer barSeries = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0);
                barSeries.addNewDPt().addNewIdx().setVal(p);
                barSeries.getDPtArray(p).addNewSpPr().addNewSolidFill().addNewSrgbClr().setVal(ColorUtils.safeDecodeHex(colors[p]));
            }
        } else {
            // With no colors, varyColors lets the viewer give each bar its own color.
            data.setVaryColors(true);
        }

        // The rotation applies only to vertical column bars. It is in 60000ths of a degree, so
        // -4230000 tilts the category labels by -70.5 degrees. getOrAddTextProperties makes sure
        // the text properties exist before getTxPr is read.
        if (barDirection == BarDirection.COL && categoriesLabelsRotation) {
            // Set the labels of the axes rotated
            bottomAxis.getOrAddTextProperties();
            chart.getCTChart().getPlotArea().getCatAxArray(0).getTxPr().getBodyPr().setRot(-4230000);
        }
    }

    public XWPFParagraph createParagraph(String content, XWPFDocument document, int fontSize, boolean isBold, boolean isItalic, ParagraphAlignment align, String font, boolean removeSpacingAfter) {
        XWPFParagraph para = document.createParagraph();
        // Despite the flag name, the spacing after is set to a small 15 twentieths of a point
        // (0.75 pt) rather than zero; when false the style's spacing stays.
        if (removeSpacingAfter) {
            para.setSpacingAfter(15);
        }
        para.setAlignment(align);
        XWPFRun run = para.createRun();
        run.setText(content);
        run.setFontSize(fontSize);
        run.setFontFamily(font);
        run.setBold(isBold);
        run.setItalic(isItalic);
        return para;
    }

    private XDDFChartData createChartData(XWPFChart chart, XDDFCategoryAxis bottomAxis, XDDFValueAxis leftAxis) {
        return chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
    }

    /**
     * The doughnut is 3500000 EMU tall, with its legend below it. labels and values should be of
     * equal length, and colors, when given, must cover every label.
     */
    public void createPieChart(XWPFDocument document, String chartTitle, Double[] values, String[] labels, String[] colors) {
        XWPFChart chart = initChart(document, chartTitle, 3500000);
        XDDFChartLegend legend = chart.getOrAddLegend();
        legend.setPosition(LegendPosition.BOTTOM);
        XDDFCategoryDataSource categories = XDDFDataSourcesFactory.fromArray(labels);
        XDDFNumericalDataSource<Double> numeric = XDDFDataSourcesFactory.fromArray(values);
        XDDFChartData data = chart.createData(ChartTypes.DOUGHNUT, null, null);
        data.addSeries(categories, numeric);
        XDDFShapeProperties sp1 = new XDDFShapeProperties();
        // An empty set of shape properties is attached to the series before plotting.
        data.getSeries(0).setShapeProperties(sp1);
        chart.plot(data);
        XDDFChartData.Series series1 = data.getSeries(0);

        if (colors != null) {
            int pointCount = series1.getCategoryData().getPointCount();
            for (int p = 0; p < pointCount; p++) {
                // Each point p gets its own data point entry with a solid fill of colors[p], in
                // the same way as for the bar chart.
                chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDPt().addNewIdx().setVal(p);
                chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).getDPtArray(p).addNewSpPr().addNewSolidFill().addNewSrgbClr().setVal(ColorUtils.safeDecodeHex(colors[p]));
            }
        } else {
            data.setVaryColors(true);
        }

        // All data labels are turned off, so the slices show no values, percentages or names; the
        // legend alone names them.
        CTDLbls dLBls = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDLbls();
        dLBls.addNewShowVal().setVal(false);
        dLBls.addNewShowLegendKey().setVal(false);
        dLBls.addNewShowCatName().setVal(false);
        dLBls.addNewShowSerName().setVal(false);
        dLBls.addNewShowPercent().setVal(false);
    }

    /**
     * One shared false flag is used for every chart's rounded corners; the static block below sets
     * its value once, after this field is created.
     */
    private static final CTBoolean FALSE = CTBoolean.Factory.newInstance();

    static {
        FALSE.setVal(false);
    }

    private XWPFChart initChart(XWPFDocument document, String chartTitle, int height) {
        XWPFChart chart;
        try {
            // The width of 5940000 EMU is 16.5 cm (360000 EMU per cm). The checked creation errors
            // are rethrown unchecked, so callers need no throws clause.
            chart = document.createChart(5940000, height);
        } catch (InvalidFormatException | IOException e) {
            throw new RuntimeException(e);
        }
        // setTitleText creates the title run that the next two lines restyle as 15-point, not
        // bold.
        chart.setTitleText(chartTitle);
        (chart.getTitle().getBody().getParagraph(0).getTextRuns().get(0)).setFontSize(15.0);
        (chart.getTitle().getBody().getParagraph(0).getTextRuns().get(0)).setBold(false);
        chart.setTitleOverlay(false);
        chart.getCTChartSpace().setRoundedCorners(FALSE);
        return chart;
    }

    public void setListLinksInTableCell(XWPFTable table, List<String> list, int rowNumber, String font) {
        // The cell's existing first paragraph is removed so the links start at the top. With an
        // empty or null list the cell keeps it, as a cell needs one paragraph.
        if (CollectionUtils.isNotEmpty(list)) {
            table.getRow(rowNumber).getCell(1).removeParagraph(0);
            // Links always go in column 1 of the row. The full URL is the target, but text over 70
            // characters is shortened for display, e.g. a 90-character URL shows its first 70
            // characters followed by "...". A null element throws.
            for (String element : list) {
                if (element.length() > MAX_LINE_LENGTH) {
                    createParagraphHyperLink(table, element, element.substring(0, MAX_LINE_LENGTH) + "...", rowNumber, font);
                } else {
                    createParagraphHyperLink(table, element, element, rowNumber, font);
                }
            }
        }
    }

    public void createChapter(XWPFDocument document, String chapterName, boolean startInNewPage, String font) {
        // The title paragraph is shaded blue by setParagraphColor and holds 15-point white text,
        // and a one-line spacing paragraph follows it.
        if (startInNewPage) {
            pageBreak(document);
        }
        XWPFParagraph componentPara = document.createParagraph();
        componentPara.setAlignment(ParagraphAlignment.CENTER);
        setParagraphColor(componentPara);
        componentPara.setSpacingAfter(0);
        componentPara.setVerticalAlignment(TextAlignment.CENTER);

        XWPFRun title = componentPara.createRun();
        title.setText(chapterName);
        title.setFontSize(15);
        title.setColor("FFFFFF");
        title.setFontFamily(font);
        addLineBreak(document);
    }

    public void createUserMessage(XWPFDocument document, String message, String font) {
        // run 0 is the one just created; the message is 8-point italic blue, followed by a spacing
        // paragraph of 20 units, one twelfth of a line.
        XWPFParagraph para = document.createParagraph();
        para.createRun();
        para.getRuns().get(0).setText(message);
        para.getRuns().get(0).setColor("4AA3DF");
        para.getRuns().get(0).setFontFamily(font);
        para.getRuns().get(0).setFontSize(8);
        para.getRuns().get(0).setItalic(true);
        setASpacingLine(document, 20);
    }

    public void createParagraphHyperLink(XWPFTable table, String linkUrl, String linkText, int rowNumber, String font) {
        // Each call appends a paragraph with zero spacing to column 1 of the row, so repeated
        // calls stack links one per line.
        XWPFParagraph para = table.getRow(rowNumber).getCell(1).addParagraph();
        para.setSpacingAfter(0);
        para.setSpacingBefore(0);
        XWPFHyperlinkRun linkRunRefText = createHyperlinkRun(para, linkUrl);
        // Only the displayed text turns "%3C" and "%3E" back into "<" and ">", e.g.
        // "List%3CString%3E" shows as "List<String>"; the target URL is left encoded.
        linkRunRefText.setText(linkText.replace("%3C", "<").replace("%3E", ">"));
        linkRunRefText.setColor("4AA3DF");
        linkRunRefText.setBold(false);
        linkRunRefText.setFontSize(10);
        linkRunRefText.setFontFamily(font);
    }

    public XWPFHyperlinkRun createHyperlinkRun(XWPFParagraph paragraph, String uri) {
        // The URI is registered as an external hyperlink relationship of the document part, and
        // its id ties the new hyperlink element to that target.
        String rId = paragraph.getDocument().getPackagePart().addExternalRelationship(uri, XWPFRelation.HYPERLINK.getRelation()).getId();
        CTHyperlink cthyperLink = paragraph.getCTP().addNewHyperlink();
        cthyperLink.setId(rId);
        // The hyperlink holds a single run, which is wrapped so callers can style the link text.
        cthyperLink.addNewR();
        return new XWPFHyperlinkRun(cthyperLink, cthyperLink.getRArray(0), paragraph);
    }

    public void addSeparationLine(XWPFDocument document) {
        // The grey 5-point underscores, centered, draw a thin rule, and the empty paragraph after
        // it adds one line of space below.
        XWPFParagraph spacingPara = document.createParagraph();
        setSingleLineSpacing(spacingPara, 240);
        XWPFRun run = spacingPara.createRun();
        run.setBold(false);
        run.setFontSize(5);
        run.setColor("7F7F7F");
        run.setText("______________________________________________________________________________________");
        spacingPara.setAlignment(ParagraphAlignment.CENTER);

        XWPFParagraph spacingPara2 = document.createParagraph();
        setSingleLineSpacing(spacingPara2, 240);
    }

    /**
     * The whole template is read from the stream into a new document, which the other methods then
     * append to.
     */
    public XWPFDocument createWordDoc(FileInputStream loadDocxBaseFile) throws IOException {
        return new XWPFDocument(loadDocxBaseFile);
    }
}
