/*
 * Holds the row templates parsed from the metadata sheet and answers lookups by sheet, and by
 * sheet plus row, through linear scans of that list. setRowTemplates must be called before any
 * query, since each one iterates the list.
 */
package com.ralvibex.runtime.core.excel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExcelTemplateMetadata {

	private List<ExcelRowTemplate> rowTemplates;

	public List<ExcelRowTemplate> getRowTemplates() {
		return rowTemplates;
	}

	public void setRowTemplates(List<ExcelRowTemplate> rowTemplates) {
		this.rowTemplates = rowTemplates;
	}

	public List<String> getSheets() {
		// A set removes duplicate sheet names, so a sheet with several templates appears once.
		Set<String> set = new HashSet<String>();
		for (ExcelRowTemplate m : this.rowTemplates) {
			set.add(m.getSheetName());
		}

		return new ArrayList<>(set);
	}

	public List<ExcelRowTemplate> getRowTemplate(String sheetName) {
		List<ExcelRowTemplate> list = new ArrayList<ExcelRowTemplate>();
		for (ExcelRowTemplate m : this.rowTemplates) {
			if (m.getSheetName().equals(sheetName)) {
				list.add(m);
			}
		}
		return list;
	}

	public ExcelRowTemplate getRowTemplate(String sheetName, int rowNum) {
		List<ExcelRowTemplate> list = getRowTemplate(sheetName);

		for (ExcelRowTemplate row : list) {
			// When two templates share a sheet and row, the first in list order wins.
			if (row.getTemplateRowNum() == rowNum) {
				return row;
			}
		}

		return null;
	}

}
