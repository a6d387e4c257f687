/*
 * Builds configuration bindings by turning each public method of an interface into a
 * BindingDescriptor and handing all of them to a BindingProxy. That proxy implements the interface
 * through a JDK dynamic proxy. Key names come from the Config annotation or the method name, and
 * defaults are parsed once here from DefaultValue text. The configuration service and system name
 * must be set before createBinding, since the proxy captures them when it is created.
 */
package com.ralvibex.runtime.core.config;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ConfigBindingServiceImpl implements ConfigBindingService {

	private ConfigurationService configurationService;
	private String systemName;

	public void setConfigurationService(
			ConfigurationService configurationService) {

		this.configurationService = configurationService;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	@Override
	public <T> T createBinding(Class<T> clazz, String domain) {

		Map<String, BindingDescriptor> descriptors = new HashMap<String, BindingDescriptor>();

		// getMethods includes inherited public methods, and every one must take no arguments and
		// return a value, or binding fails. A later method with the same name overwrites the
		// earlier entry.
		for (Method method : clazz.getMethods()) {
			BindingDescriptor descriptor = createDescriptor(domain, method);

			if (descriptor != null) {
				descriptors.put(method.getName(), descriptor);
			}
		}

		return createProxy(clazz, descriptors);
	}

	@Override
	public <T> T createBinding(Class<T> clazz) {

		Domain domain = clazz.getAnnotation(Domain.class);
		if (domain == null) {
			throw new ConfigException("没有配置Domain注解");
		}

		return createBinding(clazz, domain.value());
	}

	private BindingDescriptor createDescriptor(String domain, Method method) {

		String keyName = method.getName();
		boolean required = true;

		Config config = method.getAnnotation(Config.class);

		if (config != null) {
			// An empty value keeps the method name, so @Config(required = false) on getTimeout
			// still reads the key getTimeout.
			if (StringUtils.isNotEmpty(config.value())) {
				keyName = config.value();
			}
			required = config.required();
		}

		String returnType = method.getReturnType().getName();

		if (method.getParameterTypes().length > 0
				|| ("void".equals(returnType))) {
			throw new ConfigException(method.getName() + " 必须是无参的且有返回值");
		}

		// Parsing happens at binding time, so a default such as "abc" on an int method makes
		// createBinding throw NumberFormatException.
		Object defaultValue = getDefaultValue(method.getReturnType(),
				method.getAnnotation(DefaultValue.class));

		return new BindingDescriptor(domain, keyName,
				method.getReturnType(), method, defaultValue, required);
	}

	private Object getDefaultValue(Class<?> returnType, DefaultValue annotation) {

		if (annotation == null) {
			return null;
		}

		String returnTypeName = returnType.getName();

		Object defaultValue = null;

		if ("java.lang.Boolean".equals(returnTypeName)
				|| "boolean".equals(returnTypeName)) {
			// Boolean.valueOf gives true only for "true", ignoring case, and false for any other
			// text.
			defaultValue = Boolean.valueOf(annotation.value());
		} else if ("java.lang.Integer".equals(returnTypeName)
				|| "int".equals(returnTypeName)) {
			defaultValue = Integer.valueOf(annotation.value());
		} else if ("java.lang.Long".equals(returnTypeName)
				|| "long".equals(returnTypeName)) {
			defaultValue = Long.valueOf(annotation.value());
		} else if ("java.lang.String".equals(returnTypeName)) {
			defaultValue = annotation.value();
		} else {
			throw new ConfigException("不支持的类型:" + returnTypeName);
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	private <T> T createProxy(Class<T> clazz,
			Map<String, BindingDescriptor> descriptors) {

		// Uses the thread context class loader, so the interface must be visible from it.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?>[] interfaces = new Class<?>[] { clazz };
		BindingProxy proxy = new BindingProxy(descriptors, configurationService, systemName);

		return (T) Proxy.newProxyInstance(loader, interfaces, proxy);
	}

}
