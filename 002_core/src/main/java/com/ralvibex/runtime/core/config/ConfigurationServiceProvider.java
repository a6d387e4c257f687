/*
 * One source of configuration values, asked for a typed value by a ConfigContext.
 */
package com.ralvibex.runtime.core.config;

public interface ConfigurationServiceProvider {

	<T> Configuration<T> getValue(ConfigContext context);

}
