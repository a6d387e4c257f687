package com.ralvibex.runtime.web.jsp.tagx;

import org.apache.commons.lang.StringEscapeUtils;
import com.ralvibex.runtime.web.WebContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * 标签支持
 */
public class TagSupport extends SimpleTagSupport implements DynamicAttributes {

	/**
	 * 标签属性映射(保持标签中属性顺序)
	 */
	protected Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	/**
	 * 取Web环境
	 * @return Web环境
	 */
	protected WebContext getWebContext(){
		return (WebContext) getJspContext().getAttribute(WebContext.class.getName(), PageContext.REQUEST_SCOPE);
	}

	/**
	 * 写标签属性
	 * @param sb	输出缓存
	 */
	protected void writeAttributes(StringBuilder sb) {
		// Attributes are written in the order they appeared on the tag, with values XML-escaped; an
		// attribute whose value is null is left out.
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			sb.append(' ');
			
			sb.append(entry.getKey()).append("=\"")
					.append(StringEscapeUtils.escapeXml(entry.getValue().toString()))
					.append("\"");
		}
	}

	public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
		// The namespace is ignored, so the same local name from two namespaces keeps only the
		// later value.
		attributes.put(localName, value);
	}
}
