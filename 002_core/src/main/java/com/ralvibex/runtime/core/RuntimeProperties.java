/*
 * Holds settings of the process in one instance that is built when the class initializes. It reads
 * the APP_USE_WORK_PATH environment variable and the system.name property from
 * config/application.properties on the classpath. If the file or the property is missing, the
 * constructor throws, so first use of the class fails with an initialization error.
 */
package com.ralvibex.runtime.core;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RuntimeProperties {

    private static RuntimeProperties instance = new RuntimeProperties();

    public static RuntimeProperties instance(){
        return instance;
    }

    private static final String USE_WORK_PATH_FLAG = "APP_USE_WORK_PATH";

    private boolean deploy;

    private String systemName;

    public RuntimeProperties() {
        String workPathValue = System.getenv(USE_WORK_PATH_FLAG);
        // Only "YES", in any letter case, turns deployment on; an unset variable gives false.
        deploy = "YES".equalsIgnoreCase(workPathValue);
        systemName = loadSystemName();
    }

    public boolean isDeployment(){
        return deploy;
    }

    public String getSystemName() {
        return systemName;
    }

    private String loadSystemName(){
        InputStream in = null;
        try {
            ClassLoader classLoader = RuntimeProperties.class.getClassLoader();
            in = classLoader.getResourceAsStream("config/application.properties");
            if(in == null){
                throw new IllegalStateException("config/application.properties不存在");
            }
            Properties prop = new Properties();
            prop.load(in);

            String name = (String) prop.get("system.name");
            // Both a missing key and a value of only whitespace are rejected.
            if(StringUtils.isBlank(name)){
                throw new IllegalStateException("没有配置system.name");
            }
            return name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }finally {
            // closeQuietly also handles the case where in is still null.
            IOUtils.closeQuietly(in);
        }

    }
}
