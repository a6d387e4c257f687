package com.ralvibex.runtime.core;

import org.springframework.core.env.Environment;

public class DefaultSystemEnvironment implements SystemEnvironment{

    private Environment environment;

    public DefaultSystemEnvironment(Environment environment) {
        // The system name is read from it on each call.
        this.environment = environment;
    }

    /**
     * Throws IllegalStateException when system.name is not set; it never returns null.
     */
    @Override
    public String getSystemName() {
        return environment.getRequiredProperty("system.name");
    }
}
