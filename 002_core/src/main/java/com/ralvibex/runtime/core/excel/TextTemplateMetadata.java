package com.ralvibex.runtime.core.excel;

import java.util.List;

/**
 * The lines of a text template: lines before numTemplateRow are the header, the line at
 * numTemplateRow is written once per item, and the lines after it are the footer.
 */
public class TextTemplateMetadata {

	private int numTemplateRow;

	private List<String> datas;

	public int getNumTemplateRow() {
		return numTemplateRow;
	}

	public void setNumTemplateRow(int numTemplateRow) {
		this.numTemplateRow = numTemplateRow;
	}

	public List<String> getDatas() {
		return datas;
	}

	public void setDatas(List<String> datas) {
		this.datas = datas;
	}

	public String getTemplateRow() {
		return datas.get(numTemplateRow);
	}
}
