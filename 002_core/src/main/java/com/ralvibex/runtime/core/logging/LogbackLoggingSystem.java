/*
 * Spring Boot Logback logging system that, in deployment mode, swaps in a per-system logback.xml
 * from the local config directory before normal initialization runs.
 */
package com.ralvibex.runtime.core.logging;

import com.ralvibex.runtime.core.RuntimeProperties;

import java.io.File;

import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LoggingInitializationContext;

public class LogbackLoggingSystem extends org.springframework.boot.logging.logback.LogbackLoggingSystem {

	public LogbackLoggingSystem(ClassLoader classLoader) {
		super(classLoader);
	}

	@Override
	public void initialize(LoggingInitializationContext initializationContext, String configLocation, LogFile logFile) {
		if (RuntimeProperties.instance().isDeployment()) {
			File config = new File("/work/config/" + RuntimeProperties.instance().getSystemName() + "/logback.xml");
			// Only an existing regular file overrides the location; otherwise the location Spring
			// passed in is kept. For system name "order", the file checked is
			// /work/config/order/logback.xml.
			if (config.isFile()) {
				configLocation = "file:" + config.toString();
			}
		}

		super.initialize(initializationContext, configLocation, logFile);
	}

}
