/*
 * Carries one lookup request from DefaultConfigurationService to each provider: environment,
 * system name, domain, key, and the requested type name such as "int" or "list" that decides how
 * providers convert raw text.
 */
package com.ralvibex.runtime.core.config;

public class ConfigContext {

	private String env;
	private String sysName;
	private String domain;
	private String key;
	private String type;

	public ConfigContext(String env, String sysName, String domain, String key,
			String type) {

		this.env = env;
		this.sysName = sysName;
		this.domain = domain;
		this.key = key;
		this.type = type;
	}

	public String getEnv() {
		return env;
	}

	public String getDomain() {
		return domain;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public String getSysName() {
		return sysName;
	}

}
