/*
 * Prints a fragment that the fragment tag stored earlier in the same request. The fragment is
 * found by name and written as-is, with no escaping.
 */
package com.ralvibex.runtime.web.jsp.tagx;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * 加载特定片段
 */
public class IncludeTag extends TagSupport {

	/**
	 * 	片段名称
	 */
	private String name;

	/**
	 * 设置片段名称
	 * @param name	片段名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void doTag() throws JspException, IOException {
		Map<String, String> cache = (Map<String, String>) getJspContext().getAttribute(FragmentTag.NAME,
				PageContext.REQUEST_SCOPE);
		// If no fragment has been defined yet, or none has this name, nothing is printed. The
		// fragment must therefore be rendered before the include.
		if (cache != null) {
			String body = cache.get(name);
			if (body != null) {
				getJspContext().getOut().print(body);
			}
		}
	}
}
