/*
 * Writes styled cells, two-column tables and charts into workbooks through Apache POI. writeTable
 * puts a header row at firstRowIndex with labels in columns 1 and 2 and appends one row per map
 * entry. The chart methods read categories from column 1 and numbers from column 2, from
 * firstRowIndex + 1 down to the sheet's last row, so the table must be written first and be the
 * last rows of the sheet. Style helpers derive fonts from the cell's current font with some
 * attributes overridden, reusing an identical workbook font when one exists. The chart methods
 * cast the sheet to XSSFSheet, so other sheet types throw ClassCastException.
 */
package com.brinorix.sca.scar.server.bom.service.export.utils.poi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickMark;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;

public class XlsxPoiUtils {
	/**
	 * Font name forced onto every font the style helpers build.
	 */
	private static final String FONT = "Calibri";

	/**
	 * Keys for the attributes getFont(Workbook, Font, Map) may override; each value must have the
	 * boxed type that method casts to.
	 */
	private static enum FontProperty {
		BOLD, COLOR, FONT_HEIGHT, FONT_NAME, ITALIC, STRIKEOUT, TYPE_OFFSET, UNDERLINE
	};

	/**
	 * Horizontal bars; the five-argument overload does the work.
	 */
	public void drawXlsxBarChart(Sheet sheet, int firstRowIndex, String title, Function<String, byte[]> colors) {
		drawXlsxBarChart(sheet, firstRowIndex, title, colors, BarDirection.BAR);
	}
	
	/**
	 * Vertical columns over the same table layout.
	 */
	public void drawXlsxColChart(Sheet sheet, int firstRowIndex, String title, Function<String, byte[]> colors) {
		drawXlsxBarChart(sheet, firstRowIndex, title, colors, BarDirection.COL);
	}
	

	/**
	 * colors maps each category label to three RGB bytes, as the XlsxColorUtils functions do; when
	 * it is null, Excel picks a different colour per bar instead.
	 */
	public void drawXlsxBarChart(Sheet sheet, int firstRowIndex, String title, Function<String, byte[]> colors, BarDirection barDirection) {
		XSSFDrawing drawing = ((XSSFSheet) sheet).createDrawingPatriarch();
		// The anchor spans columns 4 to 12 and rows firstRowIndex to firstRowIndex + 14, right of
		// the table in columns 1 and 2; with firstRowIndex 3 the chart covers rows 3 to 17.
		XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 4, firstRowIndex, 12, firstRowIndex + 14);

		XSSFChart chart = drawing.createChart(anchor);
		chart.setTitleText(title);
		chart.setTitleOverlay(false);
		
		chart.getCTChartSpace().setRoundedCorners(FALSE);

		XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
		// The text format "@" is set only when the axis already carries a number format.
		if (bottomAxis.hasNumberFormat()) {
			bottomAxis.setNumberFormat("@");
		}
		bottomAxis.setMajorTickMark(AxisTickMark.NONE);
		
		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
		// The value axis always uses a base-2 logarithmic scale; writeTable's logarithmicScale
		// flag only adds a note beside the chart.
		leftAxis.setLogBase(2);
		
		// The ranges run from the row below the header to the sheet's last row, so any rows added
		// after the table would join the chart.
		XDDFDataSource<String> categories = XDDFDataSourcesFactory
				.fromStringCellRange((XSSFSheet) sheet, new CellRangeAddress(firstRowIndex + 1,
						sheet.getLastRowNum(), 1, 1));
		
		XDDFNumericalDataSource<Double> values = XDDFDataSourcesFactory
				.fromNumericCellRange((XSSFSheet) sheet, new CellRangeAddress(firstRowIndex + 1,
						sheet.getLastRowNum(), 2, 2));
		


		XDDFChartData data = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
		XDDFChartData.Series series = data.addSeries(categories, values);
		// The single series gets a fixed title with no cell reference, and the bar chart adds no
		// legend.
		series.setTitle("series1", null);
		chart.plot(data);

		// The cast holds because data was created with ChartTypes.BAR.
		XDDFBarChartData bar = (XDDFBarChartData) data;
		bar.setBarDirection(barDirection);
		
		
		CTChart ctChart = chart.getCTChart();
		// The autoTitleDeleted element is created when absent so it can be set to false, marking
		// the title set above as not deleted.
		if(ctChart.getAutoTitleDeleted() == null ) {
			ctChart.addNewAutoTitleDeleted();
		}
		ctChart.setAutoTitleDeleted(FALSE);

		if(colors != null) {		
			// Each pass appends one data-point entry with index p and a solid fill from the
			// category label at p, e.g. "HIGH" with XlsxColorUtils.risk() gets F50F50.
			// getDPtArray(p) finds the new entry only because entries are added in order from zero
			// to a series that had none.
			int pointCount = series.getCategoryData().getPointCount();
			for(int p = 0; p < pointCount; p++) {
				CTBarSer barSeries = ctChart.getPlotArea().getBarChartArray(0).getSerArray(0);
				barSeries.addNewDPt().addNewIdx().setVal(p);
				
				barSeries.getDPtArray(p).addNewSpPr().addNewSolidFill().addNewSrgbClr().setVal(colors.apply(categories.getPointAt(p))); 
			}
		} else {
			bar.setVaryColors(true);
		}	
	}
	
	/**
	 * One shared boolean element with value false, used for rounded corners and autoTitleDeleted;
	 * the static block sets its val at class load, before any chart method can run.
	 */
	private static final CTBoolean FALSE = CTBoolean.Factory.newInstance();
	static {
		FALSE.setVal(false);
	}



	/**
	 * Draws a doughnut chart, not a flat pie, over the same table layout and anchor as the bar
	 * chart, with the legend at the bottom.
	 */
	public void drawXlsxPieChart(Sheet sheet, int firstRowIndex, String title) {
		XSSFDrawing drawing = ((XSSFSheet) sheet).createDrawingPatriarch();
		XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 4, firstRowIndex, 12, firstRowIndex + 14);

		XSSFChart chart = drawing.createChart(anchor);
		chart.setTitleText(title);
		chart.setTitleOverlay(false);
		XDDFChartLegend legend = chart.getOrAddLegend();
		legend.setPosition(LegendPosition.BOTTOM);

		chart.getCTChartSpace().setRoundedCorners(FALSE);

		XDDFDataSource<String> categories = XDDFDataSourcesFactory
				.fromStringCellRange((XSSFSheet) sheet, new CellRangeAddress(firstRowIndex + 1,
						sheet.getLastRowNum(), 1, 1));
		
		XDDFNumericalDataSource<Double> values = XDDFDataSourcesFactory
				.fromNumericCellRange((XSSFSheet) sheet, new CellRangeAddress(firstRowIndex + 1,
						sheet.getLastRowNum(), 2, 2));
		

		// A doughnut has no axes, hence the two nulls; varyColors gives each slice its own colour.
		XDDFChartData data = chart.createData(ChartTypes.DOUGHNUT, null, null);
		data.setVaryColors(true);
		
		data.addSeries(categories, values);
		chart.plot(data);
		
	}


	/**
	 * Appends a cell holding value in bold 12-point text, with the colour colorMapper picks from
	 * that same value.
	 */
	public void writeRiskyValue(Row row, String value, Function<String, IndexedColors> colorMapper) {
		Cell cell = initCell(row, value);
		Font font = getRiskFont(cell, colorMapper.apply(value));
		// setCellStyleProperties merges the font into the cell's style, reusing a workbook style
		// with the same properties when one exists, rather than editing a style other cells share.
		CellUtil.setCellStyleProperties(cell, Collections.singletonMap("font", font.getIndex()));
	}

	public void applyBaseStyle(Cell cell) {
		Font font = getBaseFont(cell, false);
		CellUtil.setCellStyleProperties(cell, Collections.singletonMap("font", font.getIndex()));
	}

	public void applyItalicSmallStyle(Cell cell) {
		Font font = getItalicSmallFont(cell);
		CellUtil.setCellStyleProperties(cell, Collections.singletonMap("font", font.getIndex()));
	}
	
	/**
	 * Bold base font with a medium bottom border; applyHeaderStyle adds a light cornflower blue
	 * solid fill on top of the same settings.
	 */
	public void applyTableHeaderStyle(Cell cell) {
		Font font = getBaseFont(cell, true);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(CellUtil.BORDER_BOTTOM, BorderStyle.MEDIUM);
		properties.put(CellUtil.FONT, font.getIndex());
		CellUtil.setCellStyleProperties(cell, properties);
	}

	public void applyHeaderStyle(Cell cell) {
		Font font = getBaseFont(cell, true);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(CellUtil.BORDER_BOTTOM, BorderStyle.MEDIUM);
		properties.put(CellUtil.FILL_FOREGROUND_COLOR, IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
		properties.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
		properties.put(CellUtil.FONT, font.getIndex());
		CellUtil.setCellStyleProperties(cell, properties);
	}

	private Font getBaseFont(Cell cell, boolean bold) {
		Map<FontProperty, Object> fontProperties = new HashMap<FontProperty, Object>();
		fontProperties.put(FontProperty.FONT_NAME, FONT);
		// Font heights are in twentieths of a point, so 12 * 20 = 240 means 12 points.
		fontProperties.put(FontProperty.FONT_HEIGHT, (short) (12 * 20));
		fontProperties.put(FontProperty.BOLD, bold);
		return getFont(cell.getSheet().getWorkbook(), getFont(cell), fontProperties);
	}
	
	private Font getItalicSmallFont(Cell cell) {
		Map<FontProperty, Object> fontProperties = new HashMap<FontProperty, Object>();
		fontProperties.put(FontProperty.FONT_NAME, FONT);
		// 8 * 20 = 160 twentieths gives an 8-point italic font for small notes.
		fontProperties.put(FontProperty.FONT_HEIGHT, (short) (8 * 20));
		fontProperties.put(FontProperty.ITALIC, true);
		return getFont(cell.getSheet().getWorkbook(), getFont(cell), fontProperties);
	}

	public void createHeader(Row header, String h) {
		Cell cell = initCell(header, h);
		applyHeaderStyle(cell);
	}

	public void writeCellValue(Row row, String value) {
		Cell cell = initCell(row, value);
		applyBaseStyle(cell);
	}
	/**
	 * The cell shows severity, while colorMapper takes value to choose the colour; the font goes
	 * into the rich text for the whole string, not into the cell style.
	 */
	public <T> void writeCellValueForVulnerability(Row row, String severity, T value, Function<T, IndexedColors> colorMapper) {
		Cell cell = createCustomCell(row);
		// Create a rich text string
		XSSFRichTextString richTextString = new XSSFRichTextString(severity);

		Font font = getRiskFont(cell, colorMapper.apply(value));
		richTextString.applyFont(font);

		// Apply the rich text string to the cell
		cell.setCellValue(richTextString);
	}
	
	private Cell initCell(Row row, String value) {
		Cell cell = createCustomCell(row);
		cell.setCellValue(value);
		return cell;
	}
	

	/**
	 * Joins the mapped strings with " | " into one cell and colours each piece with its own bold
	 * font. mapper runs twice per element and values is iterated twice, so both must give the same
	 * strings in the same order.
	 */
	public <T> void writeRiskyValues(Row row, Collection<T> values, Function<T, String> mapper, Function<T, IndexedColors> colorMapper) {
		Cell cell = createCustomCell(row);

		// Create a rich text string
		String licensesAsString = values.stream().map(mapper).collect(Collectors.joining(" | "));
		XSSFRichTextString richTextString = new XSSFRichTextString(licensesAsString);

		int startIndex = 0;
		int i = 0;
		for (T l : values) {
			int end = startIndex + mapper.apply(l).length();
			Font font = getRiskFont(cell, colorMapper.apply(l));
			richTextString.applyFont(startIndex, end, font);
			// The next piece starts past the three-character separator, except after the last. For
			// "MIT" and "GPL" the text is "MIT | GPL": MIT spans 0 to 3, start moves to 6, and GPL
			// spans 6 to 9. An empty collection gives an empty cell.
			startIndex = end + (i < values.size() - 1 ? 3 : 0);
			i++;
		}
		// Apply the rich text string to the cell
		cell.setCellValue(richTextString);
	}

	/**
	 * color must be non-null; its short index is what getFont casts for COLOR.
	 */
	public Font getRiskFont(Cell cell, IndexedColors color) {
		Map<FontProperty, Object> fontProperties = new HashMap<FontProperty, Object>();
		fontProperties.put(FontProperty.FONT_NAME, FONT);
		fontProperties.put(FontProperty.FONT_HEIGHT, (short) (12 * 20));
		fontProperties.put(FontProperty.BOLD, true);
		fontProperties.put(FontProperty.COLOR, color.getIndex());
		return getFont(cell.getSheet().getWorkbook(), getFont(cell), fontProperties);
	}

	/**
	 * Reads the font of the cell's current style; a new cell carries the workbook's default style
	 * and so its default font.
	 */
	private Font getFont(Cell cell) {
		Workbook wb = cell.getRow().getSheet().getWorkbook();
		CellStyle style = cell.getCellStyle();
		return wb.getFontAt(style.getFontIndex());
	}

	/**
	 * Starts from every attribute of source and replaces those present in properties. It then
	 * looks for an identical font in the workbook and creates one only if none matches, so
	 * repeated styling does not add a font per cell. The casts need exact boxed types: Short for
	 * COLOR, FONT_HEIGHT and TYPE_OFFSET, Byte for UNDERLINE; an Integer would throw
	 * ClassCastException.
	 */
	private Font getFont(Workbook wb, Font source, Map<FontProperty, Object> properties) {
		boolean isBold = source.getBold();
		short color = source.getColor();
		short fontHeight = source.getFontHeight();
		String fontName = source.getFontName();
		boolean isItalic = source.getItalic();
		boolean isStrikeout = source.getStrikeout();
		short typeOffset = source.getTypeOffset();
		byte underline = source.getUnderline();

		for (FontProperty property : properties.keySet()) {
			switch (property) {
			case BOLD:
				isBold = (boolean) properties.get(property);
				break;

			case COLOR:
				color = (short) properties.get(property);
				break;
			case FONT_HEIGHT:
				fontHeight = (short) properties.get(property);
				break;
			case FONT_NAME:
				fontName = (String) properties.get(property);
				break;
			case ITALIC:
				isItalic = (boolean) properties.get(property);
				break;

			case STRIKEOUT:
				isStrikeout = (boolean) properties.get(property);
				break;

			case TYPE_OFFSET:
				typeOffset = (short) properties.get(property);
				break;
			case UNDERLINE:
				underline = (byte) properties.get(property);
				break;
			default:
				break;
			}
		}
		Font font = wb.findFont(isBold, color, fontHeight, fontName, isItalic, isStrikeout, typeOffset, underline);
		if (font == null) {
			font = wb.createFont();
			font.setBold(isBold);
			font.setColor(color);
			font.setFontHeight(fontHeight);
			font.setFontName(fontName);
			font.setItalic(isItalic);
			font.setStrikeout(isStrikeout);
			font.setTypeOffset(typeOffset);
			font.setUnderline(underline);
		}
		return font;
	}

	private Cell createCustomCell(Row row) {
		// getLastCellNum gives the last cell index plus one, or -1 for an empty row, so cells
		// append left to right: a row with cells 0 to 2 gets its new cell at 3.
		int nextIndex = row.getLastCellNum() == -1 ? 0 : row.getLastCellNum();
		return row.createCell(nextIndex);
	}

	public void writeTable(Sheet sheet, int firstRowIndex, String categoryAxisLabel, String valueAxisLabel, Map<String, Number> data, boolean logarithmicScale, String logarithmicScaleMessage) {
		// The header labels go in columns 1 and 2, the columns the chart methods read.
		Row row = sheet.createRow(firstRowIndex);
		Cell cell = row.createCell(1);
		cell.setCellValue(categoryAxisLabel);
		applyTableHeaderStyle(cell); 
		
		cell = row.createCell(2);
		cell.setCellValue(valueAxisLabel);
		applyTableHeaderStyle(cell); 
		
		data.forEach((category, value) -> {
			// Each entry goes below the sheet's current last row, in the map's iteration order, so
			// rows follow the header directly only when firstRowIndex is the last row in use.
			Row r = sheet.createRow(sheet.getLastRowNum() + 1);
			
			Cell c = r.createCell(1);
			c.setCellValue(category);
			applyBaseStyle(c);
			
			c = r.createCell(2);
			// A null value in the map throws NullPointerException here.
			c.setCellValue(value.doubleValue());
			applyBaseStyle(c);
		});
		
		// Autosizes columns 0 to 4, which covers the table's columns 1 and 2.
		IntStream.range(0, 5).forEach(sheet::autoSizeColumn);
		
		if(logarithmicScale) {
			// Column 12 is where the chart anchor ends, so the note sits on the header row just
			// right of the chart, padded by three leading spaces.
			Cell cell2 = row.createCell(12);
			cell2.setCellValue("   " + logarithmicScaleMessage);
			applyItalicSmallStyle(cell2);
		}
	}
	
	
	
}
