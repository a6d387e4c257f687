package com.ralvibex.runtime.core.excel;

import java.util.List;

/**
 * The parsed rows of a CSV template: rows before numTemplateRow are the header, the row at
 * numTemplateRow is written once per item, and the rows after it are the footer.
 */
public class CsvTemplateMetadata {

	private int numTemplateRow;

	private List<List<String>> datas;

	public int getNumTemplateRow() {
		return numTemplateRow;
	}

	public void setNumTemplateRow(int numTemplateRow) {
		this.numTemplateRow = numTemplateRow;
	}

	public List<List<String>> getDatas() {
		return datas;
	}

	public void setDatas(List<List<String>> datas) {
		this.datas = datas;
	}

	public List<String> getTemplateRow() {
		return datas.get(numTemplateRow);
	}
}
