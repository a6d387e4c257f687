/*
 * Builds configuration interface proxies, taking the domain as an argument or from the Domain
 * annotation.
 */
package com.ralvibex.runtime.core.config;

public interface ConfigBindingService {

	<T> T createBinding(Class<T> clazz, String domain);

	<T> T createBinding(Class<T> clazz);

}
