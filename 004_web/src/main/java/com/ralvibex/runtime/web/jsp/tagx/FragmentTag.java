/*
 * Captures the rendered body of the tag and stores it by the tag's name in a map shared across the
 * request. The include tag later reads that map and prints the stored text.
 */
package com.ralvibex.runtime.web.jsp.tagx;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * 片段
 */
public class FragmentTag extends TagSupport {

	/**
	 * 	当前页面片段集合变量名
	 */
	public static final String NAME = FragmentTag.class.getName();

	/**
	 * 	片段名称
	 */
	private String name;
	
	/**
	 * 设置片段名称
	 * @param name	片段名称
	 */
	public void setName(String name){
		this.name = name;
	}

	@Override
	public void doTag() throws JspException, IOException {
		//写数据到临时缓存
		StringWriter writer = new StringWriter();
		// The body is rendered into the buffer, not into the page, so nothing appears where the
		// fragment is defined.
		getJspBody().invoke(writer);

		//取当前页面片段集合
		Map<String, String> cache = (Map<String, String>) getJspContext().getAttribute(NAME, PageContext.REQUEST_SCOPE);
		// The first fragment tag in a request creates the map. Later fragment tags add to the same
		// map.
		if(cache == null){
			cache = new HashMap<String, String>();
			getJspContext().setAttribute(NAME, cache, PageContext.REQUEST_SCOPE);
		}

		// A second fragment with the same name replaces the first one's text.
		cache.put(name, writer.toString());
	}

}
