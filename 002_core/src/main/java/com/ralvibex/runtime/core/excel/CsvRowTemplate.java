/*
 * Immutable pair of a template row number and a source string, fixed by the constructor and read
 * through getters.
 */
package com.ralvibex.runtime.core.excel;

public class CsvRowTemplate {
	private int templateRowNum;
	private String source;
	public CsvRowTemplate(int templateRowNum, String source) {
		super();
		this.templateRowNum = templateRowNum;
		this.source = source;
	}
	public int getTemplateRowNum() {
		return templateRowNum;
	}
	public String getSource() {
		return source;
	}
	
}
