/*
 * Adjusts a Spring Boot application builder: it turns off datasource initialization and points
 * every registered ConfigFileApplicationListener at one configuration location with file name
 * application. In deployment mode, per RuntimeProperties, that location is the directory
 * /work/config/<system name>, which must exist; otherwise it is classpath:/config/. The chosen
 * base is also published as the property system.config.location. customize has to run before the
 * application starts for these settings to take effect.
 */
package com.ralvibex.runtime.web.support;

import com.ralvibex.runtime.core.RuntimeProperties;

import java.io.File;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.config.ConfigFileApplicationListener;
import org.springframework.context.ApplicationListener;

public class SpringApplicationCustomize {

    private static final String USE_WORK_PATH_FLAG = "APP_USE_WORK_PATH";

    private SpringApplicationBuilder application;

    public SpringApplicationCustomize(SpringApplicationBuilder application) {
        this.application = application;
    }

    public void customize() {
        customizeProperties();
        customizeConfigFileApplicationListener();
    }

    private void customizeProperties() {
        // Added as a default property, so a setting from any other property source overrides it.
        application.properties("spring.datasource.initialize=false");
    }

    private void customizeConfigFileApplicationListener() {
        for (ApplicationListener<?> listener : application.application().getListeners()) {
            if (listener instanceof ConfigFileApplicationListener) {
                customizeConfigFileApplicationListener((ConfigFileApplicationListener) listener);
            }
        }
    }

    private void customizeConfigFileApplicationListener(ConfigFileApplicationListener listener) {
        String searchLocations = "";
        if (RuntimeProperties.instance().isDeployment()) {
            // Example: system name orders gives file:/work/config/orders/ for both the listener
            // and system.config.location.
            searchLocations = "file:" + getConfigDir() + "/";
            application.properties("system.config.location=" + searchLocations);
        } else {
            searchLocations = "classpath:/config/";
            // The property omits /config/, while the listener's search location keeps it.
            application.properties("system.config.location=classpath:");
        }

        listener.setSearchLocations(searchLocations);
        listener.setSearchNames("application");
    }

    /**
     * Throws IllegalStateException when the directory is missing, which aborts customize before
     * the listener is changed.
     */
    private File getConfigDir() {
        String systemName = RuntimeProperties.instance().getSystemName();
        String configPath = "/work/config/" + systemName;
        File file = new File(configPath);
        if (!file.isDirectory()) {
            throw new IllegalStateException("设置了环境变量:" + USE_WORK_PATH_FLAG + "但是" + file + "不存在");
        }

        return file;
    }

}
