/*
 * Serves configuration values from a lazily loaded Properties set, and answers only lookups whose
 * domain equals the one given to setDomain. Subclasses supply the properties through
 * doGetProperties, which getProperties calls on first use and keeps. getValue then reads the
 * context's key and converts the text by the requested type name.
 */
package com.ralvibex.runtime.core.config;

import java.util.Properties;

public abstract class AbstractPropertiesConfigurationServiceProvider implements
		ConfigurationServiceProvider {

	private String domain;

	private Properties properties;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Checks the field, then checks again under the instance lock, so doGetProperties runs at most
	 * once per instance; if it returns null, the next call tries again.
	 */
	protected Properties getProperties() {
		if (properties == null) {
			synchronized (this) {
				if (properties == null) {
					properties = doGetProperties();
				}
			}
		}
		return properties;
	}

	protected abstract Properties doGetProperties();

	@Override
	public <T> Configuration<T> getValue(ConfigContext context) {
		// setDomain must have been called first, since a null domain makes this equals call throw.
		if (!domain.equals(context.getDomain())) {
			return new Configuration<T>(false, null);
		}
		String value = getProperties().getProperty(context.getKey());
		if (value == null) {
			return new Configuration<T>(false, null);
		}
		// Text for "bool" and "list" goes through SimpleConfigConverter, while non-numeric text
		// for "int" or "long" makes Integer.valueOf or Long.valueOf throw NumberFormatException
		// out of this method.
		if ("string".equals(context.getType())) {
			return new Configuration<T>(true, (T) value);
		} else if ("int".equals(context.getType())) {
			return new Configuration<T>(true, (T) Integer.valueOf(value));
		} else if ("long".equals(context.getType())) {
			return new Configuration<T>(true, (T) Long.valueOf(value));
		} else if ("bool".equals(context.getType())) {
			return new Configuration<T>(true,
					(T) SimpleConfigConverter.toBoolean(value));
		} else if ("list".equals(context.getType())) {
			return new Configuration<T>(true,
					(T) SimpleConfigConverter.toList(value));
		}
		return null;
	}

}
