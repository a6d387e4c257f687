/*
 * Resolves typed configuration lookups by asking a list of providers in order and returning the
 * first result marked present, optionally caching it. Every public getter passes a type name
 * ("long", "int", "string", "bool", "list" or "map") to getValue, and providers use it to convert
 * the raw text. The short forms use the cache. The value from setEnv is part of both the cache key
 * and the context passed to providers, and setProviders must be called before any lookup.
 */
package com.ralvibex.runtime.core.config;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.Cache.ValueWrapper;
import org.springframework.cache.support.NoOpCache;

public class DefaultConfigurationService implements ConfigurationService {

	private static Logger logger = LoggerFactory
			.getLogger(DefaultConfigurationService.class);

	private String env;
	private List<ConfigurationServiceProvider> providers;
	private Cache cache;

	public void setEnv(String env) {
		this.env = env;
	}

	public void setProviders(List<ConfigurationServiceProvider> providers) {
		this.providers = providers;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Override
	public Configuration<Long> getLong(String system, String domain, String key) {
		return getValue(system, domain, key, "long", true);
	}

	@Override
	public Configuration<Integer> getInt(String system, String domain, String key) {
		return getValue(system, domain, key, "int", true);
	}

	@Override
	public Configuration<String> getString(String system, String domain,
			String key) {
		return getValue(system, domain, key, "string", true);
	}

	@Override
	public Configuration<Boolean> getBoolean(String system, String domain,
			String key) {
		return getValue(system, domain, key, "bool", true);
	}

	@Override
	public Configuration<List<String>> getList(String system, String domain,
			String key) {
		return getValue(system, domain, key, "list", true);
	}

	@Override
	public Configuration<Map<String, String>> getMap(String system,
			String domain, String key) {
		return getValue(system, domain, key, "map", true);
	}

	@Override
	public Configuration<Long> getLong(String system, String domain,
			String key, boolean useCache) {
		return getValue(system, domain, key, "long", useCache);
	}

	@Override
	public Configuration<Integer> getInt(String system, String domain,
			String key, boolean useCache) {
		return getValue(system, domain, key, "int", useCache);
	}

	@Override
	public Configuration<String> getString(String system, String domain,
			String key, boolean useCache) {
		return getValue(system, domain, key, "string", useCache);
	}

	@Override
	public Configuration<Boolean> getBoolean(String system, String domain,
			String key, boolean useCache) {
		return getValue(system, domain, key, "bool", useCache);
	}

	@Override
	public Configuration<List<String>> getList(String system, String domain,
			String key, boolean useCache) {
		return getValue(system, domain, key, "list", useCache);
	}

	@Override
	public Configuration<Map<String, String>> getMap(String system,
			String domain, String key, boolean useCache) {
		return getValue(system, domain, key, "map", useCache);
	}

	private <T> Configuration<T> getValue(String system, String domain,
			String key, String type, boolean useCache) {

		// For example, env "prod", system "app", domain "db", key "url" and type "string" give
		// "[prod][app][db][url][string]", so reading one key as two types keeps two entries.
		String cacheKey = getCacheKey(env, system, domain, key) + "[" + type + "]";
		// cache stays null when useCache is false, which also skips the store at the end, so an
		// uncached read never refreshes the cache.
		Cache cache = null;
		if (useCache) {
			cache = getActualCache();
			// With no cache configured this is a fresh NoOpCache whose get finds nothing, so every
			// read goes to the providers.
			ValueWrapper valueWrapper = cache.get(cacheKey);
			if (valueWrapper != null) {
				// A stored absent result is returned here too, so a key found missing once stays
				// missing while its cache entry remains.
				return (Configuration<T>) valueWrapper.get();
			}
			logger.info("配置缓存已失效,重新读取: system={}, domain={}, key={}", system, domain, key);
		}

		// Starts absent, so an empty provider list, or providers that each report absent or throw,
		// give an absent result.
		Configuration<T> value = new Configuration<T>(false, null);
		ConfigContext context = new ConfigContext(env, system, domain, key,
				type);

		for (ConfigurationServiceProvider provider : providers) {
			try {
				// A later provider is asked only when this one reports absent, so list order sets
				// priority. An exception from a provider is logged and skipped, and value keeps
				// whatever it held before that provider.
				value = provider.getValue(context);
				if (value.isPresent()) {
					break;
				}
			} catch (Exception e) {
				logger.warn("从provider " + provider + " 获取配置出现异常,跳过", e);
			}
		}

		if (cache != null) {
			// Absent results are stored as well as present ones.
			cache.put(cacheKey, value);
		}

		return value;
	}

	private String getCacheKey(String env, String system, String domain,
			String key) {

		// The brackets keep fields apart, so system "a" with domain "bc" and system "ab" with
		// domain "c" give different keys.
		return new StringBuilder().append("[").append(env).append("]")
				.append("[").append(system).append("]")
				.append("[").append(domain).append("]")
				.append("[").append(key).append("]").toString();
	}

	/**
	 * Falls back to a NoOpCache, which keeps nothing, when no cache was set.
	 */
	private Cache getActualCache() {
		if (cache == null) {
			return new NoOpCache("void");
		}
		return cache;
	}

}
