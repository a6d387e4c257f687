/*
 * Builds the description of one repeating row from the properties of a metadata-sheet row: target
 * sheet, row number and source expression. The constructor locates the template row in the sheet
 * and keeps the merged regions that lie entirely on that row. Regions spanning several rows are
 * only logged at debug level and never copied.
 */
package com.ralvibex.runtime.core.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelRowTemplate {

	private static final Logger logger = LoggerFactory.getLogger(ExcelRowTemplate.class);
	private String sheetName;
	private int templateRowNum;
	private String source;

	/**
	 * 模板行，用于复制行和单元格的样式
	 */
	private Row templateRow;

	/**
	 * 模板行中横向合并的单元格区域
	 */
	private List<CellRangeAddress> mergedRegion;

	public ExcelRowTemplate(Workbook book, Properties prop) {
		this.sheetName = prop.getProperty("sheetName");
		// The metadata gives a 1-based row number and POI rows are 0-based, so 5 becomes index 4;
		// with no value the default "-1" becomes -2.
		this.templateRowNum = Integer.parseInt(prop.getProperty("templateRowNum", "-1")) - 1;
		this.source = prop.getProperty("source");
		Sheet sheet = book.getSheet(sheetName);
		this.templateRow = sheet.getRow(templateRowNum);

		mergedRegion = new ArrayList<>();
		int regionCount = sheet.getNumMergedRegions();
		for (int i = 0; i < regionCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			// Only merges confined to one row are kept, because each copy is later moved onto a
			// single new row.
			if (range.getFirstRow() != range.getLastRow()) {
				logger.debug("不支持纵向合并的单元格:" + range);
			} else if (range.getFirstRow() == this.templateRowNum) {
				mergedRegion.add(range);
			}
		}
	}

	public String getSheetName() {
		return sheetName;
	}

	public int getTemplateRowNum() {
		return templateRowNum;
	}

	public String getSource() {
		return source;
	}

	public List<CellRangeAddress> getMergedRegion() {
		return mergedRegion;
	}

	public Row getTemplateRow() {
		return templateRow;
	}

}
