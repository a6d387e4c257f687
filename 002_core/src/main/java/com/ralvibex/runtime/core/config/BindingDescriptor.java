/*
 * Holds everything one bound interface method needs, all set once in the constructor and exposed
 * through getters only: domain, key, return type, the Method, the parsed default and whether a
 * missing value is an error. ConfigBindingServiceImpl builds these and BindingProxy reads them on
 * each call.
 */
package com.ralvibex.runtime.core.config;

import java.lang.reflect.Method;

public class BindingDescriptor {

	private String domain;
	private String key;
	private Class<?> bindingType;
	private Method bindMethod;
	private Object defaultValue;
	private boolean required;

	public BindingDescriptor(String domain, String key, Class<?> bindingType,
			Method bindMethod, Object defaultValue, boolean required) {

		this.domain = domain;
		this.key = key;
		this.bindingType = bindingType;
		this.bindMethod = bindMethod;
		this.defaultValue = defaultValue;
		this.required = required;
	}

	public String getDomain() {
		return domain;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getBindingType() {
		return bindingType;
	}

	public Method getBindMethod() {
		return bindMethod;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

}
