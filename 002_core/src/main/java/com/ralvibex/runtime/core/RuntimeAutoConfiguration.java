/*
 * Binds SystemEnvironment to Spring's Environment, so system.name can come from any property
 * source Spring has loaded.
 */
package com.ralvibex.runtime.core;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Registered in META-INF/spring.factories; gives a Boot application its SystemEnvironment.
 */
@Configuration
public class RuntimeAutoConfiguration {

    @Bean
    public SystemEnvironment systemEnvironment(Environment environment) {
        // A missing system.name is not detected here; getRequiredProperty throws only when
        // getSystemName is called.
        return new DefaultSystemEnvironment(environment);
    }
}
