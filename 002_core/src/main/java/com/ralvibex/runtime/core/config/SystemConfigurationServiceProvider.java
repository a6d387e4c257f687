/*
 * Loads a properties file from a path made by appending the configured location to the
 * environment's required "system.config.location" value. The file is parsed as XML properties when
 * the path ends in ".xml", otherwise as plain key=value properties. Spring fills the resource
 * loader and environment through the Aware callbacks, and setLocation supplies the suffix; all
 * three must be set before doGetProperties runs. The constructor fixes the domain handed to the
 * base class as "service.address".
 */
package com.ralvibex.runtime.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * 根据location动态加载配置文件，该配置文件相对于system.config.location而言
 *
 */
public class SystemConfigurationServiceProvider extends
		AbstractPropertiesConfigurationServiceProvider implements
		ResourceLoaderAware, EnvironmentAware {
	private final Logger logger = LoggerFactory.getLogger(SystemConfigurationServiceProvider.class);
	private String location;
    private ResourceLoader resourceLoader;
	private Environment environment;

	public SystemConfigurationServiceProvider() {
		this.setDomain("service.address");
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	protected Properties doGetProperties() {
		// getRequiredProperty throws IllegalStateException when the key is absent, and the suffix
		// is joined with no separator, so a base of "classpath:conf/" and a location of
		// "db.properties" give "classpath:conf/db.properties".
		String configLocation = environment.getRequiredProperty("system.config.location");
		configLocation += location;
		logger.info("从{}加载配置", configLocation);
		Resource resource = this.resourceLoader.getResource(configLocation);
		// A missing file fails here with the resolved resource in the message, rather than later
		// inside getInputStream.
		if (!resource.exists()) {
			throw new IllegalStateException("未找到配置文件:" + resource.toString());
		}
		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = resource.getInputStream();
			if (configLocation.endsWith(".xml")) {
				prop.loadFromXML(input);
			} else {
				prop.load(input);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Runs on both success and failure; closeQuietly accepts the null left when
			// getInputStream threw and swallows errors from close.
			IOUtils.closeQuietly(input);
		}
		return prop;
	}
	
	public static void main(String[] args)
	{
		File root = new File("/tmp");
		File logFile = new File(root, "kk/a.log");
		System.out.println(logFile.exists());
	}

}
