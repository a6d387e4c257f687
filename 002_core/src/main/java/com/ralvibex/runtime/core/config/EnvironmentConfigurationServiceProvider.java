/*
 * Serves configuration values from the Spring Environment, injected through EnvironmentAware, for
 * the one domain set by setDomain. The context's key is read as a property name and its text
 * converted by the requested type name. Other domains and missing properties are reported absent.
 */
package com.ralvibex.runtime.core.config;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class EnvironmentConfigurationServiceProvider implements
		ConfigurationServiceProvider, EnvironmentAware {

	private String domain;

	private Environment environment;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public <T> Configuration<T> getValue(ConfigContext context) {
		if (!domain.equals(context.getDomain())) {
			return new Configuration<T>(false, null);
		}
		// Only the key is looked up, so the environment and system name in the context do not
		// change the result.
		String value = environment.getProperty(context.getKey());
		if (value == null) {
			return new Configuration<T>(false, null);
		}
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
