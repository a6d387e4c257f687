/*
 * Checks where the system name comes from: RuntimeProperties reads it from classpath config,
 * DefaultSystemEnvironment from the Spring property system.name, and a Boot context gets it from a
 * SystemEnvironment bean supplied by auto-configuration.
 */
package com.ralvibex.runtime.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.env.MockEnvironment;

class SystemEnvironmentTest {

    @Configuration
    @EnableAutoConfiguration
    static class BootApplication {
    }

    @Test
    void runtimePropertiesReadClasspathConfig() {
        // Reads the test classpath config, which names the system "core-test" and marks it as not
        // a deployment.
        RuntimeProperties properties = RuntimeProperties.instance();
        assertEquals("core-test", properties.getSystemName());
        assertFalse(properties.isDeployment());
    }

    @Test
    void defaultSystemEnvironmentNeedsSystemName() {
        assertEquals("app", new DefaultSystemEnvironment(new MockEnvironment().withProperty("system.name", "app"))
                .getSystemName());
        // Without system.name the test expects IllegalStateException rather than a null name.
        assertThrows(IllegalStateException.class, () -> new DefaultSystemEnvironment(new MockEnvironment())
                .getSystemName());
    }

    @Test
    void bootApplicationGetsSystemEnvironment() {
        // No web server is started, and try-with-resources closes the context after the check.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(BootApplication.class)
                .web(WebApplicationType.NONE).run()) {
            assertEquals("core-test", context.getBean(SystemEnvironment.class).getSystemName());
        }
    }
}
