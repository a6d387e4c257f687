/*
 * Typed configuration lookups addressed by system, domain and key, each returning a Configuration
 * wrapper instead of a bare value. Each getter comes in two forms: one takes a useCache flag that
 * chooses whether a cached result may be returned. The shorter form leaves that choice to the
 * implementation, and DefaultConfigurationService uses the cache for it.
 */
package com.ralvibex.runtime.core.config;

import java.util.List;
import java.util.Map;

public interface ConfigurationService {

	Configuration<Long> getLong(String system, String domain, String key);

	Configuration<Integer> getInt(String system, String domain, String key);

	Configuration<String> getString(String system, String domain, String key);

	Configuration<Boolean> getBoolean(String system, String domain, String key);

	Configuration<List<String>> getList(String system, String domain, String key);

	Configuration<Map<String, String>> getMap(String system, String domain,
			String key);

	Configuration<Long> getLong(String system, String domain, String key,
			boolean useCache);

	Configuration<Integer> getInt(String system, String domain, String key,
			boolean useCache);

	Configuration<String> getString(String system, String domain, String key,
			boolean useCache);

	Configuration<Boolean> getBoolean(String system, String domain, String key,
			boolean useCache);

	Configuration<List<String>> getList(String system, String domain,
			String key, boolean useCache);

	Configuration<Map<String, String>> getMap(String system, String domain,
			String key, boolean useCache);

}
