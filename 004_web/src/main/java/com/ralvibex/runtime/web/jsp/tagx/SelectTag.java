/*
 * Renders an HTML select element. Its tag attributes are copied onto the select, and it has one
 * option per entry of the data source. An option is marked selected when its value matches the
 * given value.
 */
package com.ralvibex.runtime.web.jsp.tagx;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.IteratorUtils;

/**
 * 下拉选择标签
 */
public class SelectTag extends TagSupport {

	/**
	 * 数据源
	 */
	private Object data;

	/**
	 * 选中值
	 */
	private String value;

	/**
	 * 值属性名称
	 */
	private String valueProp;
	
	/**
	 *  文本属性名称
	 */
	private String textProp;

	/**
	 * 设置选中值
	 * @param value	选中值
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 设置数据源
	 * @param data	数据源
	 */
	public void setData(Object data){
		this.data = data;
	}
	
	/**
	 * 设置值属性名称
	 * @param valueProp	值属性名称
	 */
	public void setValueProp(String valueProp) {
		this.valueProp = valueProp;
	}

	/**
	 * 设置文本属性名称
	 * @param textProp	文本属性名称
	 */
	public void setTextProp(String textProp) {
		this.textProp = textProp;
	}

	/**
	 * The whole element is built in a buffer and written to the page only at the end. If it fails,
	 * no partial markup is written.
	 */
	public void doTag() throws JspException, IOException {
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("<select");
	
			writeAttributes(sb);
	
			sb.append(">");
	
			// For a map, each key becomes the option value and each map value becomes the option
			// text. Options follow the map's own iteration order.
			if(data instanceof Map){
				Map<String, Object> map = (Map<String, Object>) data;
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String selected = "";
					// Matching is an exact string comparison. A null selected value marks no
					// option.
					if(value != null && value.equals(entry.getKey())){
						selected = "selected=\"selected\"";
					}
					
					writeOption(sb, entry.getKey(), selected, entry.getValue());
				}
			}else{
				// Any other data source is walked through the iterator that IteratorUtils
				// provides. The value and text of each item are read as strings from the bean
				// properties named by valueProp and textProp.
				Iterator<Object> iter = IteratorUtils.getIterator(data);
				while(iter.hasNext()){
					Object item = iter.next();
					// This local variable hides the field of the same name, so the comparison
					// below uses this.value for the selected value.
					String value = BeanUtils.getProperty(item, valueProp);
					String text = BeanUtils.getProperty(item, textProp);
					
					String selected = "";
					// Several items with equal values would each be marked selected.
					if(this.value != null && this.value.equals(value)){
						selected = "selected=\"selected\"";
					}
					
					writeOption(sb, value, selected, text);
				}
			}
			
			sb.append("</select>");
	
			getJspContext().getOut().write(sb.toString());
		}catch(Exception e){
			// Any failure is rethrown as a JspException, for example a missing bean property or an
			// unsupported data type.
			throw new JspException(e);
		}
	}

	/**
	 * 输出选项
	 * @param sb		构建对象
	 * @param value		选项值
	 * @param selected	选中属性
	 * @param text		选项文本
	 */
	private void writeOption(StringBuilder sb, String value, String selected, Object text) {
		// A null text renders as an empty option label.
		String s = text == null ? "" : text.toString();
		
		// The value and the text are XML-escaped. The selected attribute is inserted as given, so
		// an unselected option keeps one extra space before the closing bracket.
		sb.append(String.format("<option value=\"%s\" %s>%s</option>",
				StringEscapeUtils.escapeXml(value), selected, StringEscapeUtils.escapeXml(s)));
	}
}
