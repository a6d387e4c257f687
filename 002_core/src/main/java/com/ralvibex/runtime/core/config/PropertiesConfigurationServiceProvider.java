/*
 * Loads the properties for the parent's lazy cache from a Spring Resource, using the XML format
 * when the file name ends in .xml. A FileNotFoundException is logged and yields an empty set, so
 * lookups report absent. Other read errors are wrapped in IllegalStateException. setLocation must
 * be called before the first lookup.
 */
package com.ralvibex.runtime.core.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class PropertiesConfigurationServiceProvider extends
		AbstractPropertiesConfigurationServiceProvider {

	private final Logger logger = LoggerFactory
			.getLogger(PropertiesConfigurationServiceProvider.class);

	private Resource location;

	public void setLocation(Resource location) {
		this.location = location;
	}

	@Override
	protected Properties doGetProperties() {
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = location.getInputStream();

			if (location.getFilename().endsWith(".xml")) {
				prop.loadFromXML(input);
			} else {
				prop.load(input);
			}

		} catch (FileNotFoundException e) {
			logger.warn("未找到配置文件:" + location);
			return prop;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// closeQuietly accepts the null left in input when opening the stream failed.
			IOUtils.closeQuietly(input);
		}

		return prop;
	}

}
