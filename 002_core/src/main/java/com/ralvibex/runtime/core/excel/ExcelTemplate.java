/*
 * Fills an .xls workbook template with Velocity. String cells outside row templates are evaluated
 * in place, and each row template declared on the "metadata" sheet expands into one row per
 * element of a list read from the data object. process builds one shared context (data, external,
 * ex, fmt), reads and then deletes the metadata sheet, and processes each sheet that has a row
 * template. Finally it writes the workbook to the output. Within a sheet, ordinary cells are
 * evaluated first, then row templates are expanded bottom-up so that rows inserted by one do not
 * move another's row number.
 */
package com.ralvibex.runtime.core.excel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

/**
 * 只支持HSSFWorkbook类型。
 * 模板在excel中编写，支持单元格模板和由metadata sheet描述的行模板。
 *
 */
public class ExcelTemplate {
	private Workbook book;
	private VelocityContext velocityContext;
	private VelocityUtils velocity;
	private ExcelTemplateMetadata metadata;

	public void process(InputStream input, OutputStream output, Object data, Object context) throws Exception {
		this.velocity = new VelocityUtils();
		this.velocityContext = new VelocityContext();
		velocityContext.put("external", context);
		velocityContext.put("ex", context);
		velocityContext.put("data", data);
		velocityContext.put("fmt", new FormatContext());

		book = new HSSFWorkbook(input);

		this.metadata = new ExcelTemplateMetadata();
		metadata.setRowTemplates(readMetadata());
		// Only sheets named by at least one row template are evaluated; others are written
		// unchanged. The sheets come from a HashSet, so their order is not defined.
		for (String sheetName : metadata.getSheets()) {
			processSheet(book.getSheet(sheetName), data);
		}
		book.write(output);
		output.flush();
	}

	private void processSheet(Sheet sheet, Object data) {
		Iterator<Row> iter = sheet.rowIterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			ExcelRowTemplate template = metadata.getRowTemplate(sheet.getSheetName(), row.getRowNum());
			// Template rows are skipped here and rendered later, once per item, with "item" bound.
			if (template != null) {
				continue;
			}
			Iterator<Cell> cellIter = row.cellIterator();
			while (cellIter.hasNext()) {
				Cell cell = cellIter.next();
				// Only text cells are evaluated, and the result replaces the cell's value as a
				// string.
				if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
					try {
						evalCell(velocityContext, row.getCell(cell.getColumnIndex()), cell.getStringCellValue());
					} catch (VelocityException e) {
						throw new RuntimeException("处理单元格"
								+ new CellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString() + "时出错", e);
					}
				}
			}
		}
		processRowTemplates(sheet, metadata.getRowTemplate(sheet.getSheetName()), data);
	}

	private void processRowTemplates(Sheet sheet, List<ExcelRowTemplate> list, Object data) {
		// 按照行号从大到小排序，这样就可以先从尾部往前处理，就不会影响行号的计算
		Collections.sort(list, new Comparator<ExcelRowTemplate>() {

			@Override
			public int compare(ExcelRowTemplate o1, ExcelRowTemplate o2) {
				// Descending by row index: templates at rows 3 and 10 are handled 10 first, so the
				// rows inserted there leave row 3 in place.
				return -(o1.getTemplateRowNum() - o2.getTemplateRowNum());
			}
		});
		for (ExcelRowTemplate rowTemplate : list) {
			List<Object> source = null;
			try {
				// The source is resolved as a bean property expression on the data object, so
				// nested paths work. The result is cast unchecked to a List, and any failure in
				// the lookup is rethrown as a RuntimeException.
				source = (List<Object>) BeanUtilsBean.getInstance().getPropertyUtils()
						.getProperty(data, rowTemplate.getSource());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			processRowTemplate(sheet, rowTemplate, source);
		}
	}

	private void processRowTemplate(Sheet sheet, ExcelRowTemplate rowTemplate, List<Object> data) {
		Row templateRow = sheet.getRow(rowTemplate.getTemplateRowNum());
		sheet.removeRow(templateRow);
		// Its single-row merges go with it; createRowFromTemplate gives each new row its own.
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			if (range.getFirstRow() == templateRow.getRowNum() && range.getLastRow() == templateRow.getRowNum()) {
				sheet.removeMergedRegion(i);
			}
		}
		int startRow = 0;
		// When the template was the bottom row, removing it leaves nothing below to shift, so new
		// rows start just after the last remaining row.
		if (templateRow.getRowNum() > sheet.getLastRowNum()) {
			startRow = sheet.getLastRowNum() + 1;
		} else {
			// The template's slot is reused for the first item, so the rows below it move down by
			// size minus one. With a template at row 5 and three items, the following rows move down
			// 2 and rows 5 to 7 are filled. An empty list shifts by -1 and closes the gap.
			sheet.shiftRows(templateRow.getRowNum() + 1, sheet.getLastRowNum(), data.size() - 1);
			startRow = templateRow.getRowNum();
		}

		int i = startRow;
		for (Object item : data) {
			// Each item gets a fresh styled row at consecutive indices from startRow; an existing
			// row at that index is replaced by createRow.
			Row row = createRowFromTemplate(sheet, rowTemplate, i);
			processRow(sheet, templateRow, item, row);
			i++;
		}
	}

	private void processRow(Sheet sheet, Row template, Object data, Row row) {
		for (Cell cell : template) {
			// A child context per cell keeps "item" out of the shared context, so ordinary cells
			// on later sheets never see a stale item.
			VelocityContext context = new VelocityContext(velocityContext);
			context.put("item", data);
			try {
				// Template cells are read with getStringCellValue, so every cell on a template row
				// is treated as text.
				evalCell(context, row.getCell(cell.getColumnIndex()), cell.getStringCellValue());
			} catch (VelocityException e) {
				throw new RuntimeException("处理单元格"
						+ new CellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString() + "时出错," + "data=" + data, e);
			}
		}
	}

	/**
	 * Copies the template's row style, each cell's style and its single-row merges onto the new
	 * row; values are filled afterwards by processRow.
	 */
	private Row createRowFromTemplate(Sheet sheet, ExcelRowTemplate rowTemplate, int rowNum) {
		Row row = sheet.createRow(rowNum);
		if (rowTemplate.getTemplateRow().getRowStyle() != null) {
			row.setRowStyle(rowTemplate.getTemplateRow().getRowStyle());
		}
		for (Cell cell : rowTemplate.getTemplateRow()) {
			Cell newCell = row.createCell(cell.getColumnIndex());
			newCell.setCellStyle(cell.getCellStyle());
		}
		for (CellRangeAddress range : rowTemplate.getMergedRegion()) {
			CellRangeAddress newRegion = range.copy();
			// The copy keeps its columns and moves only its row, so a merge of B5:D5 placed at row
			// 8 becomes B8:D8.
			newRegion.setFirstRow(rowNum);
			newRegion.setLastRow(rowNum);
			sheet.addMergedRegion(newRegion);
		}
		return row;
	}

	private void evalCell(VelocityContext context, Cell cell, String source) {
		String result = velocity.evaluate(context, source);
		cell.setCellValue(result);
	}

	/**
	 * 读取metadata sheet中的行模板定义，读取后删除该sheet
	 */
	private List<ExcelRowTemplate> readMetadata() {
		try {
			// A missing metadata sheet makes getSheet return null, and the resulting exception is
			// wrapped below with the metadata error message.
			Sheet sheet = book.getSheet("metadata");
			Map<Integer, String> columns = new LinkedHashMap<>();
			Row titleRow = sheet.getRow(0);
			// Row 0 holds the property names, mapped by column index to the values in each row
			// below.
			for (int i = 0; i < titleRow.getLastCellNum(); i++) {
				columns.put(i, titleRow.getCell(i).toString());
			}

			List<ExcelRowTemplate> list = new ArrayList<>();
			int rowCount = sheet.getLastRowNum() + 1;
			for (int i = 1; i < rowCount; i++) {
				Row row = sheet.getRow(i);
				// A blank row defines no template, and an empty cell no property.
				if (row == null) {
					continue;
				}
				Properties prop = new Properties();
				for (int j = 0; j < row.getLastCellNum(); j++) {
					if (row.getCell(j) != null) {
						prop.put(columns.get(j), row.getCell(j).toString());
					}
				}
				ExcelRowTemplate template = new ExcelRowTemplate(book, prop);
				list.add(template);
			}
			// 删除metadata sheet
			book.removeSheetAt(book.getSheetIndex(sheet));
			return list;
		} catch (Exception e) {
			throw new RuntimeException("读取metadata sheet时出错", e);
		}
	}

}
