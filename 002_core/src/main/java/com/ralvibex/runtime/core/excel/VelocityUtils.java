/*
 * Evaluates Velocity template text against a context. Each distinct text is parsed once into a
 * Template and cached per instance, keyed by the full text. All instances share one static
 * runtime, created once when the class loads.
 */
package com.ralvibex.runtime.core.excel;

import java.io.StringWriter;
import java.util.HashMap;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.TemplateInitException;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.parser.ParseException;

public class VelocityUtils {
	private static RuntimeInstance rt;
	private HashMap<String, Template> caches;

	static {
		rt = new RuntimeInstance();
		// 取消日志打印
		rt.setProperty("runtime.log", "");
	}

	{
		caches = new HashMap<String, Template>();
	}

	public String evaluate(VelocityContext context, String text) {
		// The cache is per instance and unbounded, so a template object that evaluates many
		// distinct cell texts keeps every parsed form.
		Template template = caches.get(text);
		if (template == null) {
			RuntimeServices runtimeServices = rt;
			String name = "temp";
			try {
				template = new Template();
				template.setRuntimeServices(runtimeServices);
				template.setData(runtimeServices.parse(text, ""));
				template.initDocument();
			} catch (TemplateInitException e) {
				// Both init and parse failures surface as ParseErrorException under the fixed name
				// "temp", which is what callers catching VelocityException see.
				throw new ParseErrorException(e, name);
			} catch (ParseException e) {
				throw new ParseErrorException(e, name);
			}
			caches.put(text, template);
		}

		StringWriter out = new StringWriter();
		template.merge(context, out);
		return out.toString();
	}
}
