/*
 * Handles calls on a configuration interface proxy by turning each method call into a
 * ConfigurationService lookup. Descriptors are keyed by method name, so the name of the called
 * method picks the domain, key, type and default. The return type name then picks which typed
 * getter to call, passing the system name fixed at construction. Each call asks the service again
 * and falls back to the descriptor's default when the service has no value.
 */
package com.ralvibex.runtime.core.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class BindingProxy implements InvocationHandler {

	private Map<String, BindingDescriptor> descriptors;

	private ConfigurationService configurationService;

	private String system;

	public BindingProxy(Map<String, BindingDescriptor> descriptors,
			ConfigurationService configurationService, String system) {

		this.descriptors = descriptors;
		this.configurationService = configurationService;
		this.system = system;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		// Object methods such as toString, equals and hashCode run on this handler instead of
		// being looked up as configuration.
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		} else {

			BindingDescriptor descriptor = descriptors.get(method.getName());

			if (descriptor == null) {
				throw new ConfigException("找不到BindingDescriptor");
			}

			// Names are compared, so int and Integer count as different types and the descriptor's
			// type must match the declared return type exactly. Overloads share one descriptor
			// because the map key is only the method name.
			String returnType = descriptor.getBindingType().getName();

			if (!returnType.equals(method.getReturnType().getName())) {
				throw new ConfigException("返回类型不正确");
			}

			Object result = getFromConfigurationService(descriptor, returnType);

			// A required binding with neither a stored value nor a default throws. An optional one
			// returns null, which throws NullPointerException on unboxing if the method returns a
			// primitive.
			if (result == null && descriptor.isRequired()) {
				throw new ConfigException(String.format(
						"找不到配置:domain=%s,key=%s,且没有默认值", descriptor.getDomain(),
						descriptor.getKey()));
			}

			return result;
		}
	}

	private Object getFromConfigurationService(BindingDescriptor descriptor,
			String returnType) {

		Configuration<?> config = null;

		if ("java.lang.Boolean".equals(returnType)
				|| "boolean".equals(returnType)) {
			config = configurationService.getBoolean(system,
					descriptor.getDomain(), descriptor.getKey());
		} else if ("java.lang.Integer".equals(returnType)
				|| "int".equals(returnType)) {
			config = configurationService.getInt(system,
					descriptor.getDomain(), descriptor.getKey());
		} else if ("java.lang.Long".equals(returnType)
				|| "long".equals(returnType)) {
			config = configurationService.getLong(system,
					descriptor.getDomain(), descriptor.getKey());
		} else if ("java.lang.String".equals(returnType)) {
			config = configurationService.getString(system,
					descriptor.getDomain(), descriptor.getKey());
		} else if (List.class.getName().equals(returnType)) {
			config = configurationService.getList(system,
					descriptor.getDomain(), descriptor.getKey());
		} else if (Map.class.getName().equals(returnType)) {
			config = configurationService.getMap(system,
					descriptor.getDomain(), descriptor.getKey());
		} else {
			throw new ConfigException("不支持的类型:" + returnType);
		}

		// For example, a missing int key annotated @DefaultValue("30") returns Integer 30 here.
		// List and Map bindings never carry a default, because getDefaultValue rejects those
		// types.
		if (config.getValue() == null) {
			return descriptor.getDefaultValue();
		}

		return config.getValue();
	}

}
