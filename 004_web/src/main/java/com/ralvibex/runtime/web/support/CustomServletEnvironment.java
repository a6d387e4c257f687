/*
 * Builds the servlet environment with one extra property source that tells Spring where the
 * application's configuration lives. When the environment variable APP_USE_WORK_PATH equals YES,
 * ignoring case, the directory /work/config/<system.name> is used. The system.name value is read
 * from config/application.properties on the classpath. That directory and its
 * application.properties must exist, or environment creation fails with IllegalStateException.
 * Otherwise only system.config.location=classpath: is set.
 */
package com.ralvibex.runtime.web.support;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.web.context.support.StandardServletEnvironment;

public class CustomServletEnvironment extends StandardServletEnvironment {

    private static final Logger logger = LoggerFactory.getLogger(CustomServletEnvironment.class);

    private static final String USE_WORK_PATH_FLAG = "APP_USE_WORK_PATH";

    @Override
    protected void customizePropertySources(MutablePropertySources propertySources) {
        // Added before super runs, so it sits ahead of the sources the superclass appends, and its
        // keys take precedence over theirs.
        propertySources.addLast(new ConfigLocationPropertySource("ConfigLocationPropertySource",
                makeSystemProperty()));
        super.customizePropertySources(propertySources);
    }

    private Map<String, Object> makeSystemProperty() {
        Map<String, Object> result = new HashMap<>();
        File dir = getConfigDir();

        // A null directory means work-path mode is off, and spring.config.location is left unset.
        if (dir != null) {
            File file = new File(dir, "application.properties");
            if (!file.isFile()) {
                throw new IllegalStateException("配置文件:" + file + "不存在");
            }

            // spring.config.location names the file while system.config.location names the
            // directory with a trailing slash, e.g. dir /work/config/orders gives
            // file:/work/config/orders/application.properties and file:/work/config/orders/.
            result.put("spring.config.location", "file:" + file.getAbsolutePath());
            result.put("system.config.location", "file:" + dir.getAbsolutePath() + "/");
        } else {
            result.put("system.config.location", "classpath:");
        }

        return result;
    }

    private File getConfigDir() {
        String useWorkPath = System.getenv(USE_WORK_PATH_FLAG);
        // Any other value, including an unset variable, returns null without touching the file
        // system or the classpath.
        if ("YES".equalsIgnoreCase(useWorkPath)) {
            logger.info("APP_USE_WORK_PATH=YES");
            String systemName = getSystemName();
            String configPath = "/work/config/" + systemName;
            File file = new File(configPath);
            if (!file.isDirectory()) {
                throw new IllegalStateException("设置了环境变量:" + USE_WORK_PATH_FLAG + "但是" + file + "不存在");
            }

            return file;
        }

        return null;
    }

    /**
     * A missing resource or a blank system.name throws IllegalStateException, and an IOException
     * from loading is wrapped in one.
     */
    private String getSystemName() {
        InputStream in = null;
        try {
            // ClassLoader resource names are relative to the classpath root, without a leading slash
            in = CustomServletEnvironment.class.getClassLoader().getResourceAsStream("config/application.properties");
            if (in == null) {
                throw new IllegalStateException("/config/application.properties不存在");
            }

            Properties prop = new Properties();
            prop.load(in);
            String name = (String) prop.get("system.name");
            if (StringUtils.isBlank(name)) {
                throw new IllegalStateException("没有配置system.name");
            }

            return name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // closeQuietly ignores a null stream, so this also runs cleanly after the
            // missing-resource throw.
            IOUtils.closeQuietly(in);
        }
    }

}
